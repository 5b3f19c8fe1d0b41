/*
 * Implementations supply the certificate; ParamValidator rejects one whose certInfo is null or
 * empty.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.io.Serializable;

/*
 * how a certificate is given: its mode (such as "dscert") and its text
 */
public interface CertParams extends Serializable {

	String getCertMode();

	String getCertInfo();
}

package com.quatetix.svs.bean;

/**
 * The type of P7VerifyData's two certificate-information fields; nothing fills or reads them.
 */
public class GenericCertificate {
}

/*
 * On each call, returns a new MOFCustomClient for the path, typed as IMOFSignClient.
 */
package cn.com.talvevo.mof;

import cn.com.talvevo.new_vstk.exception.NewCSSException;

class MOFClientFactory {
	protected static IMOFSignClient newInstance(String path) throws NewCSSException {
		return new MOFCustomClient(path);
	}
}

/*
 * Loads six settings from the ALGMODE section of a configuration file through Profile.getValue and
 * keeps them in fields that callers then read or override through the getters and setters. Each
 * lookup result is logged. Five settings fall back to fixed defaults when the lookup yields null,
 * while tsaConfPath keeps whatever comes back, null included. Nothing checks the values, so any
 * string found in the file is stored as it is.
 */
package cn.com.talvevo.bean;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.ParseConfigException;
import com.quatetix.device2.bean.config.Profile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MofProfile {

	
	/**
	 * Package-private and null until loadConfig or a setter assigns them; a second loadConfig call
	 * overwrites all six.
	 */
	String digestALG;
	String encAlg;
	String timeStamp;
	String serverInfo;
	String encryptEnvelopCertId;
	String tsaConfPath;
	/**
	 * Shared logger taken from GlobalData when the instance is created.
	 */
	private Logger logger = GlobalData.log;
	
	public void loadConfig(String filePath)
			throws ParseConfigException {
		// Section name used for every lookup below.
		String item = "ALGMODE";
		// digestalg
		digestALG = Profile
				.getValue(filePath, item, "digestalg");
		// Only null selects the default, so an empty string read from the file is kept and logged
		// as an empty value.
		if (digestALG == null) {
			digestALG = "sm3";
			logger.log(Level.INFO,
					"[ALGMODE] : digestalg = sm3 [default]");
		} else {
			logger.info("[ALGMODE] : digestalg = " + digestALG);
		}
		
		//encalg
		encAlg = Profile
				.getValue(filePath, item, "encalg");
		if (encAlg == null) {
			encAlg = "sm4";
			logger.log(Level.INFO,
					"[ALGMODE] : encalg = sm4 [default]");
		} else {
			logger.info("[ALGMODE] : encalg = " + encAlg);
		}
		
		//timestamp
		timeStamp = Profile
				.getValue(filePath, item, "timestamp");
		if (timeStamp == null) {
			timeStamp = "1";
			logger.log(Level.INFO,
					"[ALGMODE] : timestamp = 1 [default]");
		} else {
			logger.info("[ALGMODE] : timestamp = " + timeStamp);
		}
		
		//serverinfo
		serverInfo = Profile.getValue(filePath, item, "serverinfo");
		if (serverInfo == null) {
			serverInfo = "czbcs";
			logger.log(Level.INFO,
					"[ALGMODE] : serverinfo = czbcs [default]");
		} else {
			logger.info("[ALGMODE] : serverinfo = " + serverInfo);
		}
		
		//encryptEnvelopCertId
		encryptEnvelopCertId = Profile.getValue(filePath, item, "encryptEnvelopCertId");
		if (encryptEnvelopCertId == null) {
			encryptEnvelopCertId = "CertId";
			logger.log(Level.INFO,
					"[ALGMODE] : encryptEnvelopCertId = CertId [default]");
		} else {
			logger.info("[ALGMODE] : encryptEnvelopCertId = " + encryptEnvelopCertId);
		}
		
		//tsaConfPath
		tsaConfPath = Profile.getValue(filePath, item, "tsaConfPath");
		logger.info("[ALGMODE] : tsaConfPath = " + tsaConfPath);
		
	}

	public String getDigestALG() {
		return digestALG;
	}

	public void setDigestALG(String digestALG) {
		this.digestALG = digestALG;
	}

	public String getEncAlg() {
		return encAlg;
	}

	public void setEncAlg(String encAlg) {
		this.encAlg = encAlg;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getEncryptEnvelopCertId() {
		return encryptEnvelopCertId;
	}

	public void setEncryptEnvelopCertId(String encryptEnvelopCertId) {
		this.encryptEnvelopCertId = encryptEnvelopCertId;
	}

	public String getTsaConfPath() {
		return tsaConfPath;
	}

	public void setTsaConfPath(String tsaConfPath) {
		this.tsaConfPath = tsaConfPath;
	}
}

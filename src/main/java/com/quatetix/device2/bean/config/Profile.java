/*
 * Builds the settings for talking to a cryptographic card, a hardware security module (HSM) host
 * or a software mode, from one of three sources: an INI-style file, a byte stream in the same
 * format, or an array of "Section.key=value" strings. Each loader first sets up the shared
 * GlobalData.log logger (rotating file handler and level), but only while initLogFlag is false. It
 * then sets initLogFlag, so later loads in the process leave logging alone, and reads the device
 * type, up to MAX_HSM_COUNT server entries, timeouts, pool limits, hash, sign and access modes,
 * protocol and SSL options. Hash mode, sign digest and control authority are static, so every
 * instance sees the last loaded values. getInstance lazily builds one shared profile from the
 * first config file found, and getValue performs the section-and-key line scan used by the file
 * and stream loaders and by the key-pair password lookup.
 */
package com.quatetix.device2.bean.config;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.socket.bean.HSMInfo;
import com.quatetix.device2.util.StringEx;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import com.quatetix.svs.JCEUtils;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.util.ConfigPath;
import com.quatetix.swsvs.util.ByteUtil;
import com.quatetix.swsvs.util.JarUtil;
import org.bouncycastle.util.io.Streams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置信息
 */
public class Profile {
	
	/**
	 * Static and shared by all instances. Once any loader reaches its setInitLogFlag(true) call,
	 * later loads skip file-handler and level setup, so GlobalData.log does not collect another
	 * handler per load.
	 */
	private static boolean initLogFlag = false;
	
	/**
	 * 最多HSM数
	 */
	public static final int MAX_HSM_COUNT = 10;
	
	/**
	 * 默认连接端口 
	 */
	public static final int DEFAULT_CONN_PORT = 8008;
	
	/**
	 * 配置文件名
	 */
	final static String DEFAULT_INI_FILE = "/swsds.ini";
	/**
	 * 日志文件存放目录
	 */
	static String DEFAULT_LOG_DIR = "/SwxaLog";
	/**
	 * 日志文件
	 */
	final static String DEFAULT_LOG_FILE = "/swsvs.log";
	/**
	 * 日志级别
	 */
	final static int DEFAULT_LOG_LEVEL = 2;
	/**
	 * 日志大小
	 */
	final static int LOG_DEFAULT_MAXSIZE = 10;
	
	/**
	 * 日志个数
	 */
	final static int LOG_DEFAULT_FILECOUNT = 10;
	
	/**
	 * 默认连接超时时间，单位秒
	 */
	final static int DEFAULT_CONNECT_TIMEOUT = 30;
	
	/**
	 * 默认服务超时时间，单位秒
	 */
	final static int DEFAULT_SERVICE_TIMEOUT = 30;
	
	/**
	 * 默认连接池大小
	 */
	final static int DEFAULT_CONNECT_POOLSIZE = 10;
	
	/**
	 * 最大连接池大小
	 */
	final static int POOLSIZE_MAX = 1000;
	
	/**
	 * 默认同时操作等待数
	 */
	final static int DEFAULT_MAXWAITSIZE = -1;
	
	/**
	 * 连接加密机
	 */
	final static String HSMM = "HSMM";
	
	/**
	 * 连接加密卡
	 */
	final static String CARD = "CARD";
	
	/**
	 * 软算法
	 */
	final static String SOFT = "SOFT";
	
	/**
	 * 默认设备类型
	 */
	final static String DEFAULT_DEV_NAME = "CARD";

	private Logger logger = null;
	
	/**
	 * Size limit per log file in megabytes. Loaders pass maxsize * 1024 * 1024 to FileHandler, so
	 * the default 10 becomes a 10485760-byte limit.
	 */
	private int maxsize = LOG_DEFAULT_MAXSIZE;

	/**
	 * Number of rotating log files handed to FileHandler together with maxsize.
	 */
	private int filecount = LOG_DEFAULT_FILECOUNT;

	/**
	 * Connect timeout. It stays 0 until a loader sets it, which is what getInstance leaves when no
	 * config file exists.
	 */
	private int connect = 0;
	
	private int service = 0;
	
	private int poolsize = 0;
	
	/**
	 * Starts at -1, the same value the loaders use when no maxWaitSize setting is given.
	 */
	private int maxWaitSize = DEFAULT_MAXWAITSIZE;
	
	/**
	 * Static like hashMode and controlAuthority below. Loading any Profile replaces the value seen
	 * by all of them.
	 */
	private static int signdigest = 0;
	
	private static int hashMode = 0;
	
	private static int controlAuthority = 0;
	
	/**
	 * 0 for software, 1 for card, 2 for HSM, set from the Device setting.
	 */
	private int deviceType = 0;
	
	/**
	 * Loaders only append to this list and never clear it, so loading twice into the same instance
	 * keeps the earlier servers and adds new ones.
	 */
	private List<HSMInfo> server = new ArrayList<HSMInfo>();

	private String protocol;

	private int sslMode;

	private int sslAlgorithm;

	private String keystorePath;

	private String keystorePassword;

	private String trustKeystorePath;
	
	/**
	 * Holds a regex-like pattern after loading: every '*' in the configured value is replaced by
	 * \w*.
	 */
	private String includeCipherSuiteFilter = null;
	
	private String excludeCipherSuiteFilter = null;
	
	/**
	 * 获取连接超时时间,若连接超时失败，将有等待时间达到此值，返回连接超时异常
	 * @return
	 */
	public int getConnectTimeout() {
		return this.connect;
	}

	/**
	 * 获取服务超时时间,若服务超时失败，将有等待时间达到此值，返回服务超时异常
	 * @return
	 */
	public int getServiceTimeout() {
		return this.service;
	}

	/***
	 * 获取连接池大小
	 * 
	 * @return
	 */
	public int getConnectPoolSize() {
		return this.poolsize;
	}
	/***
	 * 获取同时操作等待数
	 * 
	 * @return
	 */
	public int getMaxWaitSize(){
		return this.maxWaitSize;
	}

	/**
	 * 获取设备类型
	 * 
	 * @return 0,软算法;1,加密卡;2,加密机
	 */
	public int getDeviceType(){
		return this.deviceType;
	}

	/**
	 * 获取服务器地址
	 * 
	 * @return
	 */
	public List<HSMInfo> getServer() {
		// Returns the live list, so changes made by a caller are seen by this profile.
		return this.server;
	}

	/**
	 * 获取协议
	 * 
	 * @return
	 */
	public String getProtocol() {
		return this.protocol;
	}

	/**
	 * 获取哈希模式
	 * 
	 * @return
	 */
	public static int getHashMode() {
		return hashMode;
	}

	/**
	 * 获取签名摘要模式
	 * 
	 * @return
	 */
	public static int getSigndigest() {
		return signdigest;
	}
	
	/**
	 * 获取控制权限模式
	 * 
	 * @return
	 */
	public static int getControlAuthority() {
		return controlAuthority;
	}

	/**
	 * 获取ssl模式
	 * 
	 * @return
	 */
	public int getSslMode() {
		return sslMode;
	}

	/**
	 * 获取ssl算法
	 * 
	 * @return
	 */
	public int getSslAlgorithm() {
		return sslAlgorithm;
	}

	/**
	 * 获取密钥存储库路径
	 * 
	 * @return
	 */
	public String getKeystorePath() {
		return keystorePath;
	}

	/**
	 * 获取密钥存储库密码
	 * 
	 * @return
	 */
	public String getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * 获取信任密钥存储库路径
	 * 
	 * @return
	 */
	public String getTrustKeystorePath() {
		return trustKeystorePath;
	}

	
	/**
	 * 获取includeCipherSuiteFilter
	 * @return
	 */
	public String getIncludeCipherSuiteFilter() {
		return includeCipherSuiteFilter;
	}
	
	/**
	 * 获取excludeCipherSuiteFilter
	 * @return
	 */
	public String getExcludeCipherSuiteFilter() {
		return excludeCipherSuiteFilter;
	}

	/**
	 * Static: the change applies to every Profile instance.
	 */
	public static void setHashMode(int hashMode) {
		Profile.hashMode = hashMode;
	}

	public static void setSigndigest(int signdigest) {
		Profile.signdigest = signdigest;
	}

    //设置默认日志文件存放目录
    public static void setDefaultLogDir(String defaultLogDir)
    {
        // Applies to every later log-file path that is built from DEFAULT_LOG_DIR.
        DEFAULT_LOG_DIR = defaultLogDir;
    }
    
    /**
	 * 是否初始化日志
	 * 
	 * @param initLogFlag
	 */
	public static void setInitLogFlag(boolean initLogFlag) {
		Profile.initLogFlag = initLogFlag;
	}

	/**
	 * Each construction overwrites the static DEFAULT_LOG_DIR, so a directory set earlier through
	 * setDefaultLogDir is lost once a new Profile is made. For example, an os.name of "Windows 10"
	 * selects C:\swlogs\; any other name selects /tmp/swlogs/.
	 */
	public Profile() {
		String os = System.getProperty("os.name");
		if (os.startsWith("win") || os.startsWith("Win")) {
			setDefaultLogDir("C:\\swlogs\\");
		} else { // linux
			setDefaultLogDir("/tmp/swlogs/");
		}
	}
    
    /**
     * 取得配置文件路径
     * 
     * @return
     */
	public static String findConfigFilePath() {
		// 当前目录
		String path = "./" + DEFAULT_INI_FILE;
		// The working directory is checked first. The path is "./" followed by DEFAULT_INI_FILE,
		// which itself begins with a slash.
		if (new File(path).exists()) {
			return path;
		}
		// jar所在目录
		JarUtil util = new JarUtil(JarUtil.class);
		// Falls back to the directory that JarUtil reports for its own class. Returns null when
		// neither location has the file.
		path = util.getJarPath() + "/" + DEFAULT_INI_FILE;
		if (new File(path).exists()) {
			return path;
		}
		return null;
	}
    
    /**
     * Lazily created, shared instance. Reads and writes go through the synchronized getInstance.
     */
    private static Profile profile = null;
    
    /**
     * 获取配置参数
     * 
     * @return
     */
    public synchronized static Profile getInstance() {
        // Only the first call builds the profile. If loadConfig throws, the stack trace is printed
        // and the partly filled profile is still stored and returned, so later calls do not try
        // again.
        if (profile == null) {
            profile = new Profile();
            String path = Profile.findConfigFilePath();
            if (path == null) {
                // With no config file, only the device type is set (card). Timeouts and pool size
                // stay 0 and the server list stays empty.
                profile.deviceType = 1;
            } else {
                try {
                    profile.loadConfig(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return profile;
    }
    
	/**
	 * 从配置文件提取配置参数
	 * 
	 * @param filePath
	 * @throws ParseConfigException
	 */
	public void loadConfig(String filePath) throws ParseConfigException {
		/**
		 * 初始化错误日志
		 */
		String path = null;
		// Handlers added below are attached to the shared GlobalData.log and stay there after this
		// call returns.
		logger = GlobalData.log;
		if(!initLogFlag){
			// maxsize and filecount are read before logfile because the FileHandler built for
			// logfile uses both. A missing or empty value gives the default; a non-numeric value
			// aborts the load.
			String val = getValue(filePath, "ErrorLog", "maxsize");// 默认 10
			if (val == null || val.length() == 0) {
				maxsize = LOG_DEFAULT_MAXSIZE;
			} else {
				try {
					maxsize = Integer.parseInt(val);
				} catch (Exception e) {
					throw new ParseConfigException(
							"[ErrorLog] : maxsize isn't number");
				}
			}

			val = getValue(filePath, "ErrorLog", "filecount");// 默认 10
			if (val == null || val.length() == 0) {
				filecount = LOG_DEFAULT_FILECOUNT;
			} else {
				try {
					filecount = Integer.parseInt(val);
				} catch (Exception e) {
					throw new ParseConfigException(
							"[ErrorLog] : filecount isn't number");
				}
			}

			// With no logfile value, the default directory is created (mkdir makes only the last
			// directory level) and the file is DEFAULT_LOG_DIR + DEFAULT_LOG_FILE. Failures here
			// are swallowed, and logging continues without a file handler.
			val = getValue(filePath, "ErrorLog", "logfile");
			if (val == null || val.length() == 0) {
				File file = new File(DEFAULT_LOG_DIR);
				file.mkdir();
				FileHandler fh = null;
				try {
					fh = new FileHandler(DEFAULT_LOG_DIR + DEFAULT_LOG_FILE,
							maxsize * 1024 * 1024, filecount, true);
					fh.setFormatter(new SimpleFormatter());
					logger.addHandler(fh);
				} catch (SecurityException e) {

				} catch (IOException e) {

				}
				logger.log(Level.INFO, "[ErrorLog] : logfile default");
				path = "/SwxaLog/swsvs.log";
			} else {
				FileHandler fh = null;
				try{
					// 1>如果是全路径(windows/linux)，则只检查路径是否存在
					// 2>如果只是文件名，则存到默认日志目录下
					if (isFullPath(val)) {
						// getParentPath throws IllegalArgumentException for a path with no parent,
						// such as "/". That exception is not caught below and leaves loadConfig
						// unchecked.
						String parentPath = getParentPath(val);
						File parentPathFile = new File(parentPath);
						// 路径不存在则跳过，不进行文件创建
						if (!(parentPathFile.exists() || parentPathFile.isDirectory())) {
							// If the parent directory is absent, no handler is added and no error
							// is raised. Messages then reach only the logger's existing handlers.
							fh = null;
						} else {
							fh = new FileHandler(val, maxsize * 1024 * 1024,
									filecount, true);
						}
					} else {
						File file = new File(DEFAULT_LOG_DIR);
						file.mkdir();
						path = DEFAULT_LOG_DIR + val;
						fh = new FileHandler(path, maxsize * 1024 * 1024,
								filecount, true);
					}
				}catch (SecurityException e) {
					//对于该异常，直接抛出，无须写入错误日志
					throw new ParseConfigException(e.getMessage(), e);
				} catch (IOException e) {
					//对于该异常，直接抛出，无须写入错误日志
					throw new ParseConfigException(e.getMessage(), e);
				}
				if (fh != null) {
					fh.setFormatter(new SimpleFormatter());
					logger.addHandler(fh);
				}

			}
			
			// Missing level means DEFAULT_LOG_LEVEL, which toLevel maps to SEVERE. An empty value
			// fails parseInt and aborts the load. Numbers outside 0 to 6 give a null level, which
			// makes the logger inherit its parent's level.
			val = getValue(filePath, "ErrorLog", "level");// 默认 2
			if (val == null) {
				logger.setLevel(toLevel(DEFAULT_LOG_LEVEL));
				logger.log(Level.INFO, "[ErrorLog] : level = "
						+ toLevel(DEFAULT_LOG_LEVEL) + "[default]");
			} else {
				try {
					// NumberFormatException is a RuntimeException, so a non-numeric level lands in
					// the first catch.
					logger.setLevel(toLevel(Integer.parseInt(val)));
				} catch (RuntimeException e) {
					logger.log(Level.SEVERE,
							"[ErrorLog] : level isn't number");
					throw new ParseConfigException(
							"[ErrorLog] : level isn't number");
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							"[ErrorLog] : level isn't number");
					throw new ParseConfigException(
							"[ErrorLog] : level isn't number");
				}
				// val has already parsed successfully above, so this second parseInt cannot fail.
				logger.log(Level.INFO, "[ErrorLog] : level = "
						+ toLevel(Integer.parseInt(val)));
			}
		}
		// Set even when logging was skipped. It is set before the remaining settings, so a later
		// failure in this load still leaves logging marked as initialized.
		setInitLogFlag(true);
		// 默认 Card
		String val = getValue(filePath, "Device", "device");
		if (val == null) {
			val = DEFAULT_DEV_NAME;
			logger.log(Level.INFO, "[Device] : device = " + DEFAULT_DEV_NAME + "[default]");
		}
		if (CARD.equalsIgnoreCase(val)) {
			this.deviceType = 1;
		} else if ("hsm".equalsIgnoreCase(val)) {
			this.deviceType = 2;
		} else if (SOFT.equalsIgnoreCase(val)) {
			this.deviceType = 0;
		} else {
			//错误日志可以捕获，不影响错误日志
			logger.log(Level.SEVERE, "[Device] : device = " + val + " not support");
			throw new ParseConfigException("[Device] : device = " + val + " not support");
		}
		logger.log(Level.INFO, "[Device] : device = " + val);

		// 最多 10 个
		for (int i = 1; i <= MAX_HSM_COUNT; i++) {
			String item = "HSM" + i;
			String ip = getValue(filePath, item, "ip");
			if (ip == null) {
				logger.log(Level.CONFIG, "[" + item + "] : ip not found");
			} else {
				logger.info("[" + item + "] : ip = " + ip);
				
				// Once an ip is present, a passwd is required. A missing one aborts the whole
				// load, not just this server.
				String passwd = getValue(filePath, item, "passwd");
				if (passwd == null) {
					//错误日志可以捕获，不影响错误日志
					logger.log(Level.SEVERE, "[" + item + "] : passwd is null");
					throw new ParseConfigException("[" + item + "] : passwd is null");
				}
				
				// A missing port gives DEFAULT_CONN_PORT (8008). A present but non-numeric port
				// aborts the load.
				val = getValue(filePath, item, "port");
				int port;
				if(val == null){
					port = DEFAULT_CONN_PORT;
					
					logger.info("[" + item + "] : port = " + port + "[default]");
				}else{
					// Placeholder only: either parseInt overwrites it or the catch throws.
					port =-1;
					try {
						
						port = Integer.parseInt(val);
						
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE, 
								"[" + item + "] : port isn't number");
						throw new ParseConfigException(
								"[" + item + "] : port isn't number");
					}
					logger.info("[" + item + "] : port = " + port);
				}
			
				HSMInfo info =new HSMInfo("HSM" + i ,ip,port,passwd);
				server.add(info);
			}
		}

		// 默认 30
		val = getValue(filePath, "Timeout", "connect");
		if (val == null) {
			connect = DEFAULT_CONNECT_TIMEOUT;
			logger.info("[Timeout] : connect = " + connect + "[default]");
		} else {
			try {
				connect = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Timeout] : connect isn't number");
				throw new ParseConfigException(
						"[Timeout] : connect isn't number");
			}
			logger.info("[Timeout] : connect = " + connect);
		}
		
		// 默认 30
		val = getValue(filePath, "Timeout", "service");
		if (val == null) {
			service = DEFAULT_SERVICE_TIMEOUT;
			logger.info("[Timeout] : service = " + service + "[default]");
		} else {
			try {
				service = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Timeout] : service isn't number");
				throw new ParseConfigException(
						"[Timeout] : service isn't number");
			}
			logger.info("[Timeout] : service = " + service);
		}
		// 默认 10
		val = getValue(filePath, "ConnectionPool", "poolsize");
		if (val == null) {
			poolsize = DEFAULT_CONNECT_POOLSIZE;
			logger.info("[ConnectionPool] : poolsize = " + poolsize + "[default]");
		} else {
			try {
				poolsize = Integer.parseInt(val);
				// Oversized pools are clamped with a SEVERE log instead of failing: 1500 becomes
				// 1000. Values below 1000, including negative ones, are kept as given.
				if (poolsize > POOLSIZE_MAX) {
					String errInfo = String.format("[ConnectionPool] : poolsize is %d, greater than max[%d], then set max", poolsize, POOLSIZE_MAX);
					logger.log(Level.SEVERE, errInfo);
					poolsize = POOLSIZE_MAX;
				}
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[ConnectionPool] : poolsize isn't number");
				throw new ParseConfigException("[ConnectionPool] : poolsize isn't number");
			}
			logger.info("[ConnectionPool] : poolsize = " + poolsize);
		}
		// 默认 -1
		val = getValue(filePath, "ConnectionPool", "maxWaitSize");
		if (val == null) {
			maxWaitSize = DEFAULT_MAXWAITSIZE;
			logger.info("[ConnectionPool] : maxWaitSize = " + maxWaitSize + "[default]");
		} else {
			try {
				maxWaitSize = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[ConnectionPool] : maxWaitSize isn't number");
				throw new ParseConfigException("[ConnectionPool] : maxWaitSize isn't number");
			}
			logger.info("[ConnectionPool] : maxWaitSize = " + maxWaitSize);
		}
		
		// 默认 0
		val = getValue(filePath, "Hash", "HashMode");
		if (val == null) {
			setHashMode(0);
			logger.info("[Hash] : HashMode = " + hashMode + "[default]");
		} else {
			try {
				setHashMode(Integer.parseInt(val));
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Hash] : HashMode isn't number");
				throw new ParseConfigException("[Hash] : HashMode isn't number");
			}
			logger.info("[Hash] : HashMode = " + hashMode);
		}

		// 默认 0
		val = getValue(filePath, "Sign", "signdigest");
		if (val == null) {
			setSigndigest(0);
			logger.info("[Sign] : signdigest = " + signdigest + "[default]");
		} else {
			try {
				setSigndigest(Integer.parseInt(val));
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Sign] : signdigest isn't number");
				throw new ParseConfigException("[Sign] : signdigest isn't number");
			}
			logger.info("[Sign] : signdigest = " + signdigest);
		}
		// Tested after signdigest was set just above (parsed value or 0), so JCE loading follows
		// this file's setting only.
		if (signdigest == 1) {
			JCEUtils.loadJCE();
		}
		
		//controlAuthority 默认值为0
		val = getValue(filePath, "AccessInfo", "controlAuthority");
		if (val == null) {
			controlAuthority = 0;
			logger.info("[AccessInfo] : controlAuthority = " + controlAuthority + "[default]");
		} else {
			try {
				controlAuthority = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[AccessInfo] : controlAuthority isn't number");
				throw new ParseConfigException("[AccessInfo] : controlAuthority isn't number");
			}
			logger.info("[AccessInfo] : controlAuthority = " + controlAuthority);
		}

		// 默认 tcp
		val = getValue(filePath, "Global", "Protocol");
		if (val == null) {
			protocol = "tcp";
			logger.info("[Global] : Protocol = " + protocol + "[default]");
		} else {
			this.protocol = val;
			if (!(this.protocol.equals("tcp") || this.protocol
					.equals("ssl"))) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Global] : Protocol isn't ssl/tcp");
				throw new ParseConfigException(
						"[Global] : Protocol isn't ssl/tcp");
			}
			logger.info("[Global] : Protocol = " + protocol);
		}

		// 默认 1
		val = getValue(filePath, "Global",  "sslmode");
		if (val == null) {
			sslMode = 1;
			logger.info("[Global] : sslmode = " + sslMode + "[default]");
		} else {
			try {
				sslMode = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Global] : sslmode isn't number");
				throw new ParseConfigException(
						"[Global] : sslmode isn't number");
			}
			logger.info("[Global] : sslmode = " + sslMode);
		}

		// 默认 0
		val = getValue(filePath, "Global", "sslAlgorithm");
		if (val == null) {
			sslAlgorithm = 0;
			logger.info("[Global] : sslAlgorithm = " + sslAlgorithm + "[default]");
		} else {
			try {
				sslAlgorithm = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Global] : sslAlgorithm isn't number");
				throw new ParseConfigException(
						"[Global] : sslAlgorithm isn't number");
			}
			logger.info("[Global] : sslAlgorithm = " + sslAlgorithm);
		}

		// Missing or blank filters become "". Otherwise the text is kept untrimmed and each '*' is
		// turned into \w*, so "TLS_*_SHA" becomes "TLS_\w*_SHA".
		val = getValue(filePath, "Global", "includeciphersuitefilter");
		if(val == null || val.trim().length() == 0){
			val = "";
		}
		includeCipherSuiteFilter = val;
		//加上用*表示任意字符串功能
		includeCipherSuiteFilter = includeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
		logger.fine("[SSL] : includeciphersuitefilter = " + includeCipherSuiteFilter);
		
		val = getValue(filePath, "Global", "excludeciphersuitefilter");
		if(val == null || val.trim().length() == 0){
			val = "";
		}
		
		excludeCipherSuiteFilter = val;
		//加上用*表示任意字符串功能
		excludeCipherSuiteFilter = excludeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
		logger.fine("[SSL] : excludeciphersuitefilter = " + excludeCipherSuiteFilter);

		// These three Authentication values have no default and stay null when absent. The
		// password is read but never logged.
		keystorePath = getValue(filePath, "Authentication",
				"KeyStore");
		logger.info("[Authentication] : KeyStore = " + keystorePath);

		keystorePassword = getValue(filePath, "Authentication",
				"KeyStorePassword");

		trustKeystorePath = getValue(filePath, "Authentication",
				"TrustedKeyStore");
		logger.info("[Authentication] : TrustedKeyStore = " + trustKeystorePath);
	}
	
	/**
	 * 从输入流提取配置参数
	 * 
	 * @param input
	 * @throws ParseConfigException
	 */
	public void loadConfig(InputStream input) throws ParseConfigException {
		/**
		 * 初始化错误日志
		 */
		String path = null;
		logger = GlobalData.log;
		byte[] data = null;
		try {
			// The whole stream is read into memory once so each getValue call can scan it again
			// from the start. The stream is read to its end but not closed here.
			data = Streams.readAll(input);
		} catch (IOException e) {
			throw new ParseConfigException(e);
		}
		// Unlike the file loader, this branch reads no maxsize or filecount. FileHandler uses
		// whatever those fields hold, which is 10 and 10 unless set earlier.
		if(!initLogFlag){
			
			String val = getValue(data, "ErrorLog", "logfile");
			if (val == null || val.length() == 0) {
				File file = new File(DEFAULT_LOG_DIR);
				file.mkdir();
				FileHandler fh = null;
				try {
					fh = new FileHandler(DEFAULT_LOG_DIR + DEFAULT_LOG_FILE,
							maxsize * 1024 * 1024, filecount, true);
					fh.setFormatter(new SimpleFormatter());
					logger.addHandler(fh);
				} catch (SecurityException e) {

				} catch (IOException e) {

				}
				logger.log(Level.INFO, "[ErrorLog] : logfile default");
				path = "/SwxaLog/swsvs.log";
			} else {
				FileHandler fh = null;
				try{
					// 1>如果是全路径(windows/linux)，则只检查路径是否存在
					// 2>如果只是文件名，则存到默认日志目录下
					if (isFullPath(val)) {
						String parentPath = getParentPath(val);
						File parentPathFile = new File(parentPath);
						// 路径不存在则跳过，不进行文件创建
						if (!(parentPathFile.exists() || parentPathFile.isDirectory())) {
							fh = null;
						} else {
							fh = new FileHandler(val, maxsize * 1024 * 1024,
									filecount, true);
						}
					} else {
						File file = new File(DEFAULT_LOG_DIR);
						file.mkdir();
						path = DEFAULT_LOG_DIR + val;
						fh = new FileHandler(path, maxsize * 1024 * 1024,
								filecount, true);
					}
				}catch (SecurityException e) {
					//对于该异常，直接抛出，无须写入错误日志
					throw new ParseConfigException(e.getMessage());
				} catch (IOException e) {
					//对于该异常，直接抛出，无须写入错误日志
					throw new ParseConfigException(e.getMessage());
				}
				if (fh != null) {
					fh.setFormatter(new SimpleFormatter());
					logger.addHandler(fh);
				}
			}
			
			val = getValue(data, "ErrorLog", "level");// 默认 2
			if (val == null) {
				logger.setLevel(toLevel(DEFAULT_LOG_LEVEL));
				logger.log(Level.INFO, "[ErrorLog] : level = "
						+ toLevel(DEFAULT_LOG_LEVEL) + "[default]");
			} else {
				try {
					logger.setLevel(toLevel(Integer.parseInt(val)));
				} catch (RuntimeException e) {
					logger.log(Level.SEVERE,
							"[ErrorLog] : level isn't number");
					throw new ParseConfigException(
							"[ErrorLog] : level isn't number");
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							"[ErrorLog] : level isn't number");
					throw new ParseConfigException(
							"[ErrorLog] : level isn't number");
				}
				logger.log(Level.INFO, "[ErrorLog] : level = "
						+ toLevel(Integer.parseInt(val)));
			}
		}
		setInitLogFlag(true);
		// 默认 Card
		String val = getValue(data, "Device", "device");
		if (val == null) {
			val = DEFAULT_DEV_NAME;
			logger.log(Level.INFO, "[Device] : device = " + DEFAULT_DEV_NAME + "[default]");
		}
		if (CARD.equalsIgnoreCase(val)) {
			this.deviceType = 1;
		} else if ("hsm".equalsIgnoreCase(val)) {
			this.deviceType = 2;
		} else if (SOFT.equalsIgnoreCase(val)) {
			this.deviceType = 0;
		} else {
			//错误日志可以捕获，不影响错误日志
			logger.log(Level.SEVERE, "[Device] : device = " + val + " not support");
			throw new ParseConfigException("[Device] : device = " + val + " not support");
		}
		logger.log(Level.INFO, "[Device] : device = " + val);

		// 最多 10 个
		for (int i = 1; i <= MAX_HSM_COUNT; i++) {
			String item = "HSM" + i;
			String ip = getValue(data, item, "ip");
			if (ip == null) {
				logger.log(Level.CONFIG, "[" + item + "] : ip not found");
			} else {
				logger.info("[" + item + "] : ip = " + ip);
				
				String passwd = getValue(data, item, "passwd");
				if (passwd == null) {
					//错误日志可以捕获，不影响错误日志
					logger.log(Level.SEVERE, "[" + item + "] : passwd is null");
					throw new ParseConfigException("[" + item + "] : passwd is null");
				}
				
				val = getValue(data, item, "port");
				int port;
				if(val == null){
					port = DEFAULT_CONN_PORT;
					
					logger.info("[" + item + "] : port = " + port + "[default]");
				}else{
					port =-1;
					try {
						
						port = Integer.parseInt(val);
						
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE, 
								"[" + item + "] : port isn't number");
						throw new ParseConfigException(
								"[" + item + "] : port isn't number");
					}
					logger.info("[" + item + "] : port = " + port);
				}
			
				HSMInfo info =new HSMInfo("HSM" + i ,ip,port,passwd);
				server.add(info);
			}
		}

		// 默认 30
		val = getValue(data, "Timeout", "connect");
		if (val == null) {
			connect = DEFAULT_CONNECT_TIMEOUT;
			logger.info("[Timeout] : connect = " + connect + "[default]");
		} else {
			try {
				connect = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Timeout] : connect isn't number");
				throw new ParseConfigException(
						"[Timeout] : connect isn't number");
			}
			logger.info("[Timeout] : connect = " + connect);
		}
		
		// 默认 30
		val = getValue(data, "Timeout", "service");
		if (val == null) {
			service = DEFAULT_SERVICE_TIMEOUT;
			logger.info("[Timeout] : service = " + service + "[default]");
		} else {
			try {
				service = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Timeout] : service isn't number");
				throw new ParseConfigException(
						"[Timeout] : service isn't number");
			}
			logger.info("[Timeout] : service = " + service);
		}
		// 默认 10
		val = getValue(data, "ConnectionPool", "poolsize");
		if (val == null) {
			poolsize = DEFAULT_CONNECT_POOLSIZE;
			logger.info("[ConnectionPool] : poolsize = " + poolsize + "[default]");
		} else {
			try {
				poolsize = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[ConnectionPool] : poolsize isn't number");
				throw new ParseConfigException("[ConnectionPool] : poolsize isn't number");
			}
			logger.info("[ConnectionPool] : poolsize = " + poolsize);
		}
		
		// 默认 0
		val = getValue(data, "Hash", "HashMode");
		if (val == null) {
			setHashMode(0);
			logger.info("[Hash] : HashMode = " + hashMode + "[default]");
		} else {
			try {
				setHashMode(Integer.parseInt(val));
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Hash] : HashMode isn't number");
				throw new ParseConfigException("[Hash] : HashMode isn't number");
			}
			logger.info("[Hash] : HashMode = " + hashMode);
		}

		// 默认 0
		val = getValue(data, "Sign", "signdigest");
		if (val == null) {
			setSigndigest(0);
			logger.info("[Sign] : signdigest = " + signdigest + "[default]");
		} else {
			try {
				setSigndigest(Integer.parseInt(val));
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Sign] : signdigest isn't number");
				throw new ParseConfigException("[Sign] : signdigest isn't number");
			}
			logger.info("[Sign] : signdigest = " + signdigest);
		}
		if (signdigest == 1) {
			JCEUtils.loadJCE();
		}
		
		//controlAuthority 默认值为0
		val = getValue(data, "AccessInfo", "controlAuthority");
		if (val == null) {
			controlAuthority = 0;
			logger.info("[AccessInfo] : controlAuthority = " + controlAuthority + "[default]");
		} else {
			try {
				controlAuthority = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[AccessInfo] : controlAuthority isn't number");
				throw new ParseConfigException("[AccessInfo] : controlAuthority isn't number");
			}
			logger.info("[AccessInfo] : controlAuthority = " + controlAuthority);
		}

		// 默认 tcp
		val = getValue(data, "Global", "Protocol");
		if (val == null) {
			protocol = "tcp";
			logger.info("[Global] : Protocol = " + protocol + "[default]");
		} else {
			this.protocol = val;
			if (!(this.protocol.equals("tcp") || this.protocol
					.equals("ssl"))) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Global] : Protocol isn't ssl/tcp");
				throw new ParseConfigException(
						"[Global] : Protocol isn't ssl/tcp");
			}
			logger.info("[Global] : Protocol = " + protocol);
		}

		// 默认 1
		val = getValue(data, "Global",  "sslmode");
		if (val == null) {
			sslMode = 1;
			logger.info("[Global] : sslmode = " + sslMode + "[default]");
		} else {
			try {
				sslMode = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Global] : sslmode isn't number");
				throw new ParseConfigException(
						"[Global] : sslmode isn't number");
			}
			logger.info("[Global] : sslmode = " + sslMode);
		}

		// 默认 0
		val = getValue(data, "Global", "sslAlgorithm");
		if (val == null) {
			sslAlgorithm = 0;
			logger.info("[Global] : sslAlgorithm = " + sslAlgorithm + "[default]");
		} else {
			try {
				sslAlgorithm = Integer.parseInt(val);
			} catch (Exception e) {
				//错误日志可以捕获，不影响错误日志
				logger.log(Level.SEVERE, "[Global] : sslAlgorithm isn't number");
				throw new ParseConfigException(
						"[Global] : sslAlgorithm isn't number");
			}
			logger.info("[Global] : sslAlgorithm = " + sslAlgorithm);
		}

		keystorePath = getValue(data, "Authentication",
				"KeyStore");
		logger.info("[Authentication] : KeyStore = " + keystorePath);

		keystorePassword = getValue(data, "Authentication",
				"KeyStorePassword");

		trustKeystorePath = getValue(data, "Authentication",
				"TrustedKeyStore");
		logger.info("[Authentication] : TrustedKeyStore = " + trustKeystorePath);
	}

	/*
	 * 读取item range的value
	 */
	public static String getValue(String filePath, String item, String key) {
		// The section name is wrapped in brackets before matching, so "Timeout" is looked for as
		// "[Timeout]".
		String value = null;
		item = "[" + item + "]";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(filePath), "utf-8"));
			String line;
			StringEx strex = null;
			boolean findItem = false;

			while ((line = br.readLine()) != null) {
				// Blank lines are skipped before the '#' test, which avoids charAt(0) on an empty
				// line. Only a '#' in the first column marks a comment; an indented '#' line is
				// scanned like any other.
				if (line.trim().equals("")) {
					continue;
				}

				strex = new StringEx(line);

				// Order of tests matters: a header line sets findItem. After that, the first line
				// holding the key gives the value, and the next line containing '[' ends the
				// section without a match.
				if (line.charAt(0) == '#') {
					// 忽略注释
					continue;
				} else if (strex.contains(item.toLowerCase())) {
					findItem = true;
				} else if (findItem && strex.contains(key.toLowerCase())) {
					// The value is the trimmed text after the first '='. "key=" gives "" rather
					// than null, and a line without '=' gives the whole trimmed line because
					// indexOf returns -1.
					value = line.substring(line.indexOf("=") + 1);
					value = value.trim();
					break;
				} else if (findItem && strex.contains("[")) {
					break;
				}
			}
			br.close();
			// null means the file is missing or unreadable, the section is absent, or the key did
			// not appear before the next section.
			return value;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// Closes the reader on the exception paths too. Repeating close after the explicit
			// close above has no further effect.
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Same scan and rules as the file variant, over the given bytes decoded as UTF-8. Each call
	 * decodes from the first byte again.
	 */
	public static String getValue(byte[] data, String item, String key) {
		String value = null;
		item = "[" + item + "]";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(data), "utf-8"));
			String line;
			StringEx strex = null;
			boolean findItem = false;
			while ((line = br.readLine()) != null) {
				if (line.trim().equals("")) {
					continue;
				}
				strex = new StringEx(line);
				if (line.charAt(0) == '#') {
					// 忽略注释
					continue;
				} else if (strex.contains(item.toLowerCase())) {
					findItem = true;
				} else if (findItem && strex.contains(key.toLowerCase())) {
					value = line.substring(line.indexOf("=") + 1);
					value = value.trim();
					break;
				} else if (findItem && strex.contains("[")) {
					break;
				}
			}
			br.close();
			return value;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	private String getParentPath(String filePath) {
		File f = new File(filePath);
		String parent = f.getParent();
		// For a path such as "/" or a bare name, File.getParent is null, and this is reported as
		// IllegalArgumentException.
		if (parent == null) {
			throw new IllegalArgumentException("the parent path is null:" + filePath);
		}

		return parent;
	}
	
	private boolean isFullPath(String filePath) {
		StringEx path = new StringEx(filePath);
		// check linux
		if (path.startsWith("/")) {
			return true;
		}
		// check windows
		if (path.contains(":\\")) {
			// Windows form: ":\" must come straight after the first character, so "C:\logs\a.log"
			// qualifies. "C:/logs/a.log" or a ":\" further along does not, and such a value is
			// treated as a file name under the default directory.
			if (path.substring(1).startsWith(":\\")) {
				return true;
			}
		}
		return false;
	}

	private Level toLevel(int n) {
		Level level = null;
		// Config level numbers map as follows: 0 and 1 give OFF, 2 SEVERE, 3 WARNING, 4 INFO, 5
		// CONFIG, 6 FINE. Any other number leaves level null, for example 7.
		switch (n) {
		case 0:
			level = Level.OFF; // trace off, log off
			break;
		case 1:
			level = Level.OFF;
			break;
		case 2:
			level = Level.SEVERE;
			break;
		case 3:
			level = Level.WARNING;
			break;
		case 4:
			level = Level.INFO;
			break;
		case 5:
			level = Level.CONFIG;
			break;
		case 6:
			level = Level.FINE;
			break;

		default:
			break;
		}

		return level;
	}
	
	/**
	 * 根据标签和类型获取密码
	 * @param i_keyLabel
	 * @param keyType
	 * @return
	 */
	public static byte[] getPasswdBylabelAndType(byte[] i_keyLabel,String keyType) throws SVSException {
		/* 配置文件不存在时，抛出异常 */
		if (ConfigPath.getConfigFilePath() == null) {
			// The lookup needs a config path already recorded in ConfigPath. Without one, it fails
			// before looking at the label.
			throw new SVSException("配置文件路径不存在，请重新运行HDSASFactory.getInstance()");
		}
		
		String strSearch = null;
		// keyType must be exactly "sign" or "enc", case-sensitive. The label is decoded by
		// ByteUtil and given that suffix, so label "k1" with "sign" is looked up as "k1(sign)".
		if(keyType.equals("sign")){
			strSearch = ByteUtil.getStringByCharset(i_keyLabel) + "(sign)";
		}else if(keyType.equals("enc")){
			strSearch = ByteUtil.getStringByCharset(i_keyLabel) + "(enc)";
		}else{
			throw new SVSException("密钥类型输入有误");
		}
		
		String value = null;
		
		/* 提取keyPairPasswd段落下的信息 */
		value = Profile.getValue(ConfigPath.getConfigFilePath(),
					"KeyPairPasswd",
					strSearch);
		
		if (value == null) {
			throw new SVSException("密钥标签" + strSearch + "的私钥保护口令没找到");
		}
		
		// An entry written as "k1(sign)=" yields "" here, which becomes an empty byte array rather
		// than an error.
		return ByteUtil.getBytesByCharset(value);
	}
	
	/**
	 * 从传入的参数里提取配置参数
	 * @param parameters
	 * @throws ParseConfigException
	 */
	public void loadConfigFromParas(String[] parameters) throws ParseConfigException {
		
		// Entries have the form "Section.key=value". Each is matched by substring on its
		// Section.key name, and its value is the text after the first '='. An entry without '='
		// resets that setting to its default.
		logger = GlobalData.log;
		
		//至少需要9个参数
		if(parameters.length < 9) {
			throw new ParseConfigException("配置参数过少!");
		}
		
		for(int i = 0; i < parameters.length; i++) {
		
			if (null == parameters[i]) {
				continue;
			}
		
			// initLogFlag is set only after the whole loop, so within one call every log entry is
			// honoured. ErrorLog.maxsize and ErrorLog.filecount only affect the file handler if
			// they come before ErrorLog.logfile in the array.
			if (!initLogFlag) {
				if (parameters[i].contains("ErrorLog.level")) {
					if (parameters[i].contains("=")) {
						String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
						try {
							// On failure nothing is logged, because no file handler may exist yet;
							// only an exception is thrown.
							logger.setLevel(toLevel(Integer.parseInt(val)));
						} catch (RuntimeException e) {
							/**
							 *错误日志没有初始化完成时，不写错误日志并抛出异常
							 */
							throw new ParseConfigException(
									"[ErrorLog] : level isn't number");
						} catch (Exception e) {
							/**
							 *错误日志没有初始化完成时，不写错误日志并抛出异常
							 */
							throw new ParseConfigException(
									"[ErrorLog] : level isn't number");
						}
					} else {
						logger.setLevel(toLevel(DEFAULT_LOG_LEVEL));
					}
				}
				//logfile未指定路径时，存到默认日志目录下
				else if (parameters[i].contains("ErrorLog.logfile")) {
					if (parameters[i].contains("=")) {
						String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
						FileHandler fh = null;
						try{
							// 1>如果是全路径(windows/linux)，则只检查路径是否存在
							// 2>如果只是文件名，则存到默认日志目录下
							if (isFullPath(val)) {
								String parentPath = getParentPath(val);
								File parentPathFile = new File(parentPath);
								// 路径不存在则跳过，不进行文件创建
								if (!(parentPathFile.exists() || parentPathFile.isDirectory())) {
									fh = null;
								} else {
									fh = new FileHandler(val, maxsize * 1024 * 1024,
											filecount, true);
								}
							} else {
								File file = new File(DEFAULT_LOG_DIR);
								file.mkdir();
								// "ErrorLog.logfile=" with nothing after '=' counts as a bare name
								// and selects the default log file.
								if (val.equals("")) {
									fh = new FileHandler(DEFAULT_LOG_DIR + DEFAULT_LOG_FILE,
											maxsize * 1024 * 1024, filecount, true);
								} else {
									fh = new FileHandler(DEFAULT_LOG_DIR + val, maxsize * 1024 * 1024,
											filecount, true);
								}
							}
						}catch (SecurityException e) {
							//对于该异常，直接抛出，无须写入错误日志
							throw new ParseConfigException(e.getMessage());
						} catch (IOException e) {
							//对于该异常，直接抛出，无须写入错误日志
							throw new ParseConfigException(e.getMessage());
						}
						if (fh != null) {
							fh.setFormatter(new SimpleFormatter());
							logger.addHandler(fh);
						}
					} else {
						File file = new File(DEFAULT_LOG_DIR);
						file.mkdir();
						FileHandler fh = null;
						try {
							fh = new FileHandler(DEFAULT_LOG_DIR + DEFAULT_LOG_FILE,
									maxsize * 1024 * 1024, filecount, true);
							fh.setFormatter(new SimpleFormatter());
							logger.addHandler(fh);
						} catch (SecurityException e) {

						} catch (IOException e) {

						}
						logger.log(Level.INFO, "[ErrorLog] : logfile default");
					}
				}
				else if (parameters[i].contains("ErrorLog.maxsize")) {
					if (parameters[i].contains("=")) {
						String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
						try {
							maxsize = Integer.parseInt(val);
						} catch (Exception e) {
							//错误日志可以捕获，不影响错误日志
							logger.log(Level.SEVERE, "[ErrorLog] : maxsize isn't number");
							throw new ParseConfigException(
									"[ErrorLog] : maxsize isn't number");
						}
					} else {
						maxsize = LOG_DEFAULT_MAXSIZE;
						logger.info("[ErrorLog] : maxsize = " + maxsize + "[default]");
					}
				}
				else if (parameters[i].contains("ErrorLog.filecount")) {
					if (parameters[i].contains("=")) {
						String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
						try {
							filecount = Integer.parseInt(val);
						} catch (Exception e) {
							//错误日志可以捕获，不影响错误日志
							logger.log(Level.SEVERE, "[ErrorLog] : filecount isn't number");
							throw new ParseConfigException(
									"[ErrorLog] : filecount isn't number");
						}
					} else {
						filecount = LOG_DEFAULT_FILECOUNT;
						logger.info("[ErrorLog] : filecount = " + filecount + "[default]");
					}
				}
			}
			
			//默认CARD如果没指定的话
			if (parameters[i].contains("Device.device")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					if (CARD.equalsIgnoreCase(val)) {
						this.deviceType = 1;
					} else if ("hsm".equalsIgnoreCase(val)) {
						this.deviceType = 2;
					} else if (SOFT.equalsIgnoreCase(val)) {
						this.deviceType = 0;
					} else {
						logger.log(Level.SEVERE, "[Device] : device = " + val + " not support");
						throw new ParseConfigException("[Device] : device = " + val + " not support");
					}
					logger.log(Level.INFO, "[Device] : device = " + val);
				} else {
					// Device.device without '=' falls back to card (1).
					this.deviceType = 1;
					logger.log(Level.INFO, "[Device] : device = " + DEFAULT_DEV_NAME + "[default]");
				}
			}
			
			else if (parameters[i].contains("Timeout.connect")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						connect = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE, "[Timeout] : connect isn't number");
						throw new ParseConfigException(
								"[Timeout] : connect isn't number");
					}
					logger.info("[Timeout] : connect = " + connect);
				} else {
					connect = DEFAULT_CONNECT_TIMEOUT;
					logger.info("[Timeout] : connect = " + connect + "[default]");
				}
			}
			
			else if (parameters[i].contains("Timeout.service")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						service = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE, "[Timeout] : service isn't number");
						throw new ParseConfigException(
								"[Timeout] : service isn't number");
					}
					logger.info("[Timeout] : service = " + service);
				} else {
					service = DEFAULT_SERVICE_TIMEOUT;
					logger.info("[Timeout] : service = " + service + "[default]");
				}
			}
			
			else if (parameters[i].toLowerCase().contains(
					"ConnectionPool.poolsize".toLowerCase())) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						poolsize = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE, "[Timeout] : poolsize isn't number");
						throw new ParseConfigException(
								"[Timeout] : poolsize isn't number");
					}
					logger.info("[ConnectionPool] : poolsize = " + poolsize);
				} else {
					poolsize = DEFAULT_CONNECT_POOLSIZE;
					logger.info("[ConnectionPool] : poolsize = " + poolsize + "[default]");
				}
			}
			
			else if (parameters[i].toLowerCase().contains(
					"ConnectionPool.maxWaitSize".toLowerCase())) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						maxWaitSize = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE, "[ConnectionPool] : maxWaitSize isn't number");
						throw new ParseConfigException(
								"[ConnectionPool] : maxWaitSize isn't number");
					}
					logger.info("[ConnectionPool] : maxWaitSize = " + maxWaitSize);
				} else {
					maxWaitSize = DEFAULT_MAXWAITSIZE;
					logger.info("[ConnectionPool] : maxWaitSize = " + maxWaitSize + "[default]");
				}
			}
			
			else if (parameters[i].trim().startsWith("HSM")) {
				
				//检查到HSM以后按照三个参数(ip/port/passwd)进行循环处理
				int j = 0;
				for(; j < Profile.MAX_HSM_COUNT; j++) {
				
					final String ipKey = "HSM" + (j+1) + ".ip";
					
					//增加检查i的大小是否已经出界
					if(i < parameters.length && parameters[i].contains(ipKey) && parameters[i].contains("=")) {
						
						String ip = parameters[i].substring(parameters[i].indexOf("=") + 1);
						logger.info("[hsm] : ip = " + ip);
						
						//处理端口
						i++;
						
						int port;
						String portKey = "HSM" + (j + 1) + ".port";
						//端口缺省时使用默认端口
						if(i < parameters.length && parameters[i].contains(portKey) && parameters[i].contains("=")) {
							String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
							try {
								port = Integer.parseInt(val);
							} catch (Exception e) {
								//错误日志可以捕获，不影响错误日志
								logger.log(Level.SEVERE,"[hsm] : port isn't number");
								throw new ParseConfigException("[hsm] : port isn't number");
							}
							logger.info("[hsm] : port = " + port);
							// past the port entry; without one, i is already at the passwd entry
							i++;
						} else {
							port = DEFAULT_CONN_PORT;
							logger.info("[hsm] : port = " + port + "[default]");
						}
						
						//处理密码
						String passwdKey = "HSM" + (j + 1) + ".passwd";
						
						// A passwd entry must follow the ip entry, or the port entry when one is
						// given. Anything else, including the end of the array, aborts the load.
						if(i >= parameters.length || !parameters[i].contains(passwdKey) || !parameters[i].contains("=")) {
							//错误日志可以捕获，不影响错误日志
							logger.log(Level.SEVERE,passwdKey + " is null");
							throw new ParseConfigException(passwdKey + " is null");
						}
						
						String passwd = parameters[i].substring(parameters[i].indexOf("=")+1);
						logger.info("[hsm] : passwd = ******");
					
						HSMInfo info =new HSMInfo("HSM" + (j + 1) ,ip,port,passwd);
						server.add(info);
						
					} else {
						break;
					}
					
					// Moves past the passwd entry so the next round looks for HSM(j+2).ip.
					i++;
				}
				
				// j stays 0 when the entry starts with HSM but is not HSM1.ip with '=', for
				// example when the list starts at HSM2. Numbering must begin at 1 and run without
				// gaps.
				if(0 == j) {
					logger.log(Level.SEVERE,"[hsm] : no hsm info");
					throw new ParseConfigException("[hsm] : no hsm info");
				}
				//遇到非HSM行，自然跳出，所以此时还需要回退一步
				i--;
			}
			
			else if (parameters[i].contains("Hash.HashMode")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						setHashMode(Integer.parseInt(val));
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE,"[Hash] : HashMode isn't number");
						throw new ParseConfigException("[Hash] : HashMode isn't number");
					}
					logger.info("[Hash] : HashMode = " + hashMode);
				} else {
					setHashMode(0);
					logger.info("[Hash] : HashMode = " + hashMode + "[default]");
				}
			}
			
			else if (parameters[i].contains("Sign.signdigest")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						setSigndigest(Integer.parseInt(val));
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE,"[Sign] : signdigest isn't number");
						throw new ParseConfigException("[Sign] : signdigest isn't number");
					}
					logger.info("[Sign] : signdigest = " + signdigest);
				} else {
					setSigndigest(0);
					logger.info("[Sign] : signdigest = " + signdigest + "[default]");
				}
			}
			
			else if (parameters[i].contains("AccessInfo.controlAuthority")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						controlAuthority = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE,"[AccessInfo] : controlAuthority isn't number");
						throw new ParseConfigException("[AccessInfo] : controlAuthority isn't number");
					}
					logger.info("[AccessInfo] : controlAuthority = " + controlAuthority);
				} else {
					controlAuthority = 0;
					logger.info("[AccessInfo] : controlAuthority = " + controlAuthority + "[default]");
				}
			}
			
			else if (parameters[i].contains("Global.Protocol")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					this.protocol = val;
					if (!(this.protocol.equals("tcp") || this.protocol
							.equals("ssl"))) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE,"[Global] : Protocol isn't ssl/tcp");
						throw new ParseConfigException(
								"[Global] : Protocol isn't ssl/tcp");
					}
					logger.info("[Global] : Protocol = " + protocol);
				} else {
					protocol = "tcp";
					logger.info("[Global] : Protocol = " + protocol + "[default]");
				}
			}
			
			else if (parameters[i].contains("Global.sslmode")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						sslMode = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE,"[Global] : sslmode isn't number");
						throw new ParseConfigException("[Global] : sslmode isn't number");
					}
					logger.info("[Global] : sslmode = " + sslMode);
				} else {
					sslMode = 1;
					logger.info("[Global] : sslmode = " + sslMode + "[default]");
				}
			}
			
			else if (parameters[i].contains("Global.sslAlgorithm")) {
				if (parameters[i].contains("=")) {
					String val = parameters[i].substring(parameters[i].indexOf("=") + 1);
					try {
						sslAlgorithm = Integer.parseInt(val);
					} catch (Exception e) {
						//错误日志可以捕获，不影响错误日志
						logger.log(Level.SEVERE,"[Global] : sslAlgorithm isn't number");
						throw new ParseConfigException("[Global] : sslAlgorithm isn't number");
					}
					logger.info("[Global] : sslAlgorithm = " + sslAlgorithm);
				} else {
					sslAlgorithm = 0;
					logger.info("[Global] : sslAlgorithm = " + sslAlgorithm + "[default]");
				}
			}
			
			else if (parameters[i].contains("Global.includeciphersuitefilter")) {
				// Same '*' to \w* rewrite as the file loader, but the value is not trimmed, and an
				// empty value is kept as "".
				includeCipherSuiteFilter = parameters[i].substring(parameters[i].indexOf("=") + 1);
				//加上用*表示任意字符串功能
				includeCipherSuiteFilter = includeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
				logger.fine("[SSL] : includeciphersuitefilter = " + includeCipherSuiteFilter);
			}
			
			else if (parameters[i].contains("Global.excludeciphersuitefilter")) {
				excludeCipherSuiteFilter = parameters[i].substring(parameters[i].indexOf("=") + 1);
				//加上用*表示任意字符串功能
				excludeCipherSuiteFilter = excludeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
				logger.fine("[SSL] : excludeciphersuitefilter = " + excludeCipherSuiteFilter);
			}
			
			else if (parameters[i].replaceAll("\\s", "").contains("Authentication.KeyStore=")) {
				keystorePath = parameters[i].substring(parameters[i].indexOf("=") + 1);
				logger.info("[Authentication] : KeyStore = " + keystorePath);
			}
			
			else if (parameters[i].contains("Authentication.KeyStorePassword")) {
				keystorePassword = parameters[i].substring(parameters[i].indexOf("=") + 1);
				logger.info("[Authentication] : KeyStorePassword = ******");
			}
			
			//不要根据顺序，要根据关键字，避免后续修改带来的troubles
			else if (parameters[i].replaceAll("\\s", "").contains("Authentication.TrustedKeyStore=")) {
				trustKeystorePath = parameters[i].substring(parameters[i].indexOf("=") + 1);
				logger.info("[Authentication] : trustKeystorePath = " + trustKeystorePath);
			}
		}
		
		// Marks logging as initialized for all later loads. The JCE check uses the static
		// signdigest, which keeps a value from an earlier load when no Sign.signdigest entry was
		// given.
		setInitLogFlag(true);
		if (signdigest == 1) {
			JCEUtils.loadJCE();
		}
		
		// This loader requires at least one server, while the file and stream loaders accept none.
		// The count includes servers left in the list from earlier loads into this instance.
		if(0 == server.size()) {
			logger.log(Level.SEVERE,"[hsm] : no hsm info");
			throw new ParseConfigException("[hsm] : no hsm info");
		}
	}
}

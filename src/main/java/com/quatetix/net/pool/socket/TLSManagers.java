/*
 * Builds one process-wide SSLContext from key store files and caches it. getSSLContext creates the
 * context, gets key managers from getClientKeyManagers and trust managers from
 * getClientTrustManagers, then initializes it with a new SecureRandom. Each of the static fields
 * kms, tms and context is cached after its first successful build. Later calls return the cached
 * value whatever arguments they pass, until releaseSSLContext clears all three. loadKeyStore reads
 * the signing and encryption stores, while the trust path opens its own file as either X.509
 * certificates or a typed store.
 */
package com.quatetix.net.pool.socket;

import com.quatetix.net.NetException;
import com.quatetix.net.log.ConsoleLogger;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TLSManagers {
	private static Logger logger = ConsoleLogger.getLogger();

	/**
	 * Password for the in-memory stores built here and for every key copied into the merged store;
	 * store load, setKeyEntry and kmf.init all use it, so they must agree.
	 */
	private static final char[] defaultPassword = "CHANGE_ME".toCharArray();
	private static final String defaultType = "JKS";
	/**
	 * Once non-null, returned by getClientKeyManagers for any arguments.
	 */
	private static KeyManager[] kms;
	private static TrustManager[] tms = null;
	private static SSLContext context = null;

	/**
	 * When the encryption store name, type and password are all non-null, key entries of both
	 * stores are merged under "sign-" and "enc-" prefixes, so an alias "a" in both becomes
	 * "sign-a" and "enc-a" without collision.
	 */
	private static final KeyManager[] getClientKeyManagers(
			String jsseProvider, String jceProvider, String keyManagerType,
			String keystoreType, String keyStore, String keyStorePassword,
			String encryptKeyStoreType, String encryptKeyStore,
			String encryptKeyStorePassword) throws IOException, NetException {
		if (kms != null)
			return kms;

		KeyStore signKs = loadKeyStore(jceProvider, keyStore, keystoreType,
				keyStorePassword);

		KeyStore ks;
		char[] ksPass;
		// If any of the three is null, only the signing store is used, with its own password.
		if (encryptKeyStore != null && encryptKeyStoreType != null
				&& encryptKeyStorePassword != null) {
			KeyStore encKs = loadKeyStore(jceProvider, encryptKeyStore,
					encryptKeyStoreType, encryptKeyStorePassword);
			try {
				ks = jceProvider == null ? KeyStore.getInstance(defaultType)
						: KeyStore.getInstance(defaultType, jceProvider);
				// Loading with a null stream creates an empty store, which must happen before
				// setKeyEntry.
				ks.load(null, defaultPassword);
				Enumeration<String> aliases = signKs.aliases();
				String alias;
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					// Only private key entries are copied; trusted certificate entries of either
					// store are dropped.
					if (signKs.isKeyEntry(alias)) {
						ks.setKeyEntry("sign-" + alias,
								signKs.getKey(alias, keyStorePassword.toCharArray()),
								defaultPassword,
								signKs.getCertificateChain(alias));
					}
				}

				aliases = encKs.aliases();
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					if (encKs.isKeyEntry(alias)) {
						ks.setKeyEntry("enc-" + alias,
								encKs.getKey(alias, encryptKeyStorePassword
										.toCharArray()), defaultPassword,
								encKs.getCertificateChain(alias));
					}
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("create keystore fail :" + e.getMessage());
				}

				throw new NetException(e);
			}
			// Every merged key was re-protected with defaultPassword, so that password must unlock them
			// all.
			ksPass = defaultPassword;
		} else {
			// Unmerged keys keep their original protection, so the store password must also unlock
			// each key for kmf.init.
			ks = signKs;
			ksPass = keyStorePassword.toCharArray();
		}

		// Collects the issuer name of each key entry's certificate, each followed by "&;"; issuers
		// CN=A and CN=B give "CN=A&;CN=B&;", and no key entries give an empty string.
		String externalIssuers = "";
		try {
			Enumeration<String> aliases = ks.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					// A non-X.509 certificate throws ClassCastException here, caught below.
					X509Certificate certificate = (X509Certificate) ks
							.getCertificate(alias);
					externalIssuers += certificate.getIssuerX500Principal()
							.getName() + "&;";
				}
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("Load TLCPSANSEC fail :" + e.getMessage());
			}
		}
		// Set on every rebuild, even when empty, replacing any earlier value.
		System.setProperty("TLCPSANSEC", externalIssuers);

		try {
			KeyManagerFactory kmf = jsseProvider == null ? KeyManagerFactory
					.getInstance(keyManagerType) : KeyManagerFactory
					.getInstance(keyManagerType, jsseProvider);

			kmf.init(ks, ksPass);
			kms = kmf.getKeyManagers();
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("Load keystore fail :" + e.getMessage());
			}

			throw new NetException(e);
		}

		return kms;
	}

	/**
	 * Returns cached trust managers if present; otherwise builds them from the trust file, whose
	 * format depends on keystoreType.
	 */
	private static final TrustManager[] getClientTrustManagers(
			String jsseProvider, String jceProvider, String trustManagerType,
			String keystoreType, String trustKeyStore,
			String trustKeyStorePassword) throws NetException, IOException {
		if (tms != null)
			return tms;

		KeyStore tks = null;

		// A missing, non-regular or unreadable file ends in FileNotFoundException, not
		// NetException.
		File trustKeyStoreFile = new File(trustKeyStore);
		if (trustKeyStoreFile.exists() && trustKeyStoreFile.isFile()
				&& trustKeyStoreFile.canRead()) {
			FileInputStream inputStream = new FileInputStream(trustKeyStoreFile);
			// For type "x509", in any case, the file is parsed as a sequence of certificates and
			// trustKeyStorePassword is unused; three certificates become entries trust1, trust2
			// and trust3.
			if (keystoreType.equalsIgnoreCase("x509")) {
				CertificateFactory factory;
				try {
					factory = jceProvider == null ? CertificateFactory
							.getInstance("X509") : CertificateFactory
							.getInstance("X509", jceProvider);
					Collection<? extends Certificate> certificates = factory
							.generateCertificates(inputStream);

					tks = jceProvider == null ? KeyStore
							.getInstance(defaultType) : KeyStore.getInstance(
							defaultType, jceProvider);
					tks.load(null, defaultPassword);
					int index = 1;
					for (Certificate certificate : certificates) {
						tks.setCertificateEntry("trust" + (index++),
								certificate);
					}

				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe("create trust key store fail :"
								+ e.getMessage());
					}
					throw new NetException(e);
				} finally {
					// Closes the stream after both success and failure.
					inputStream.close();
				}
			} else {
				try {
					tks = jceProvider == null ? KeyStore
							.getInstance(keystoreType) : KeyStore.getInstance(
							keystoreType, jceProvider);
					// Any other type is loaded directly as a key store with the given password.
					tks.load(inputStream, trustKeyStorePassword.toCharArray());
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe("Load trust key store fail :"
								+ e.getMessage());
					}
					throw new NetException(e);
				} finally {
					inputStream.close();
				}
			}
		} else {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("TrustKeyStore file is not existing, file path is "
						+ trustKeyStore);
			}
			throw new FileNotFoundException("Trust keystore file is not found");
		}

		try {
			TrustManagerFactory tmf = jsseProvider == null ? TrustManagerFactory
					.getInstance(trustManagerType) : TrustManagerFactory
					.getInstance(trustManagerType, jsseProvider);
			// Every certificate entry in tks becomes a trust anchor.
			tmf.init(tks);
			tms = tmf.getTrustManagers();
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("Load trust managers fail :" + e.getMessage());
			}

			throw new NetException(e);
		}
		return tms;
	}

	/**
	 * A cached context is returned regardless of arguments; exceptions from the helpers, including
	 * IOException, are wrapped in NetException.
	 */
	public static final SSLContext getSSLContext(String jsseProvider,
			String jceProvider, String keyManagerType, String trustManagerType,
			String protocol, String keyStoreType, String keyStore,
			String keyStorePassword, String trustKeyStoreType,
			String trustKeyStore, String trustKeyStorePassword,
			String encryptKeyStoreType, String encryptKeyStore,
			String encryptKeyStorePassword) throws NetException {
		if (context != null)
			return context;

		try {
			// Cached only once initialized, so a failed build leaves no context behind.
			SSLContext context = jsseProvider == null ? SSLContext.getInstance(protocol)
					: SSLContext.getInstance(protocol, jsseProvider);

			// Key managers are cached before trust managers are built, so if the trust step fails,
			// the next call reuses the cached kms and ignores new key store arguments.
			KeyManager[] kms = getClientKeyManagers(jsseProvider, jceProvider,
					keyManagerType, keyStoreType, keyStore, keyStorePassword,
					encryptKeyStoreType, encryptKeyStore,
					encryptKeyStorePassword);
			TrustManager[] tms = getClientTrustManagers(jsseProvider,
					jceProvider, trustManagerType, trustKeyStoreType,
					trustKeyStore, trustKeyStorePassword);
			context.init(kms, tms, new SecureRandom());
			TLSManagers.context = context;
			return context;
		} catch (Exception e) {
			throw new NetException(e);
		}
	}

	/**
	 * Forces the next getSSLContext to rebuild everything from its arguments; the system property
	 * set during key loading keeps its value.
	 */
	public static void releaseSSLContext() {
		kms = null;
		tms = null;
		context = null;
	}

	/**
	 * Returns the loaded store; a missing or unreadable file raises IOException, a failed load
	 * raises NetException, and the stream is closed in both cases.
	 */
	private static KeyStore loadKeyStore(String jceProvider, String keyStore,
			String keystoreType, String keyStorePassword) throws IOException,
			NetException {
		File keyStoreFile = new File(keyStore);
		if (keyStoreFile.exists() && keyStoreFile.isFile()
				&& keyStoreFile.canRead()) {
			FileInputStream inputStream = new FileInputStream(keyStoreFile);
			try {
				KeyStore ks = jceProvider == null ? KeyStore
						.getInstance(keystoreType) : KeyStore.getInstance(
						keystoreType, jceProvider);
				ks.load(inputStream, keyStorePassword.toCharArray());
				return ks;
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Load trust managers fail :" + e.getMessage());
				}

				throw new NetException(e);
			} finally {
				inputStream.close();
			}
		} else {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("KeyStore file is not existing, file path is "
						+ keyStore);
			}

			throw new IOException("KeyStore[" + keyStore
					+ "] is not exiting or cannot read");
		}
	}
}

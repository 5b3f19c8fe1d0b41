/*
 * Builds an SSLContext for the device socket from files on disk. getSSLContext creates the context
 * for the requested protocol and adds client key managers from a keystore file only when sslMode
 * is 1. It always builds trust managers from a single X.509 certificate file, then initialises the
 * context with a fresh SecureRandom. Each loader opens its file, logs at SEVERE and rethrows on
 * any load failure, and closes the stream in finally. A missing keystore file only logs and yields
 * null key managers, while a missing certificate file throws FileNotFoundException.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TLSManagers{
    private static Logger logger = GlobalData.log;
    /**
     * Returns null instead of throwing when the path is absent, not a regular file or unreadable,
     * so the caller then passes null key managers to SSLContext.init.
     */
    private static KeyManager[] getClientKeyManagers(String keystoreType,
  		  String keyStore,
  		  String keyStorePassword)throws Exception{
  	
  	  KeyManager[] kms=null;
  	
  	  File keyStoreFile=new File(keyStore);
      if (keyStoreFile.exists() && keyStoreFile.isFile() && keyStoreFile.canRead()) {   
      	FileInputStream inputStream= new FileInputStream(keyStoreFile);

      	try{
      		KeyManagerFactory kmf= KeyManagerFactory.getInstance("SunX509");  
            KeyStore ks= KeyStore.getInstance(keystoreType);  
              
            // The same password both unlocks the keystore and recovers the private keys in
            // kmf.init, so every key entry must be protected by the store password.
            ks.load(inputStream, keyStorePassword.toCharArray());  
              
            kmf.init(ks, keyStorePassword.toCharArray());  
            kms=kmf.getKeyManagers();  
      	}catch(RuntimeException e){
      		if (logger.isLoggable(Level.SEVERE)){
    	        logger.severe("Load keystore fail :"+e.getMessage());
              }
      		throw e;
      	}catch(Exception e){
      		if (logger.isLoggable(Level.SEVERE)){
      	        logger.severe("Load keystore fail :"+e.getMessage());
      		}
      		throw e;
      	}finally{          
	        if(inputStream != null){
	        	inputStream.close();
	        }
      	}
      	
      }else{
      	if (logger.isLoggable(Level.SEVERE)){
  	      logger.severe("KeyStore file is not existing, file path is "+keyStore);
  	    }
      }
      return kms;
    }

    /**
     * Reads the file as one encoded certificate, not as a keystore, so only the first certificate
     * in it becomes a trust anchor.
     */
    private static TrustManager[] getClientTrustManagers(String keystoreType,
          String trustKeyStore)throws Exception{
    	
    	TrustManager[] tms=null;
    	File trustKeyStoreFile=new File(trustKeyStore);
        if (trustKeyStoreFile.exists() && trustKeyStoreFile.isFile() && trustKeyStoreFile.canRead()) {   
        	FileInputStream inputStream= new FileInputStream(trustKeyStoreFile);

        	try{
        		TrustManagerFactory tmf= TrustManagerFactory.getInstance("SunX509");  
                KeyStore tks= KeyStore.getInstance(keystoreType);
                // An in-memory store of the requested type must be initialised with load(null,
                // null) before setCertificateEntry, which otherwise throws KeyStoreException.
                tks.load(null,null);
                CertificateFactory cf= CertificateFactory.getInstance("X.509");
                X509Certificate  cert= (X509Certificate) cf.generateCertificate(inputStream);
                tks.setCertificateEntry("RSA Client Root", cert); 
                tmf.init(tks);  
                tms=tmf.getTrustManagers();  
              
        	}catch(RuntimeException e){
        		if (logger.isLoggable(Level.SEVERE)){
        	        logger.severe("Load trustkeystore fail :"+e.getMessage());
                  }
        		throw e;
        	}catch(Exception e){
        		if (logger.isLoggable(Level.SEVERE)){
        	        logger.severe("Load trustkeystore fail :"+e.getMessage());
        		}
        		throw e;
        	}finally{          
    	        if(inputStream != null){
    	        	inputStream.close();
    	        }
        	}
        	
        }else {
        	if (logger.isLoggable(Level.SEVERE)){
    	      logger.severe("TrustKeyStore file is not existing, file path is "+trustKeyStore);
    	    }
    		// Unlike the client keystore, the trust certificate is mandatory, so the whole context
    		// build fails here.
    		throw new FileNotFoundException("Trust keystore file is not found");
    	}

        return tms;
    }
    
    
    public static SSLContext getSSLContext(int sslMode,
    		                               String protocol,
                                           String keyStoreType,
                                           String keyStore,
                                           String keyStorePassword,
                                           String trustKeyStoreType,
                                           String trustKeyStore,
                                           String trustKeyStorePassword)throws Exception{
    	
    	// Created first, so an unknown protocol name fails with NoSuchAlgorithmException before
    	// any file is opened.
    	SSLContext context =SSLContext.getInstance(protocol);
    	
    	KeyManager[] kms=null;
    	
    	// Any sslMode other than 1 gives one-way TLS, where the client only checks the server
    	// against the trusted certificate.
    	if(sslMode==1){
    		kms=getClientKeyManagers(keyStoreType,keyStore,keyStorePassword);
    	}

    	TrustManager[] tms=getClientTrustManagers(trustKeyStoreType,trustKeyStore);
    	
    	context.init(kms, tms,new SecureRandom());
    	
    	return context;
    }
}

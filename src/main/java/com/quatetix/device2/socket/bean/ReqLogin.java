/*
 * Builds the login request in one of two layouts, chosen by the password passed to setConnectPwd,
 * and serialises it with encode. An 8-byte password is sent as is in a 60-byte message. Any other
 * input is treated as hex text of an SMS4 ciphertext, decrypted, hashed with SM3 and sent in a
 * 124-byte message. The static helpers turn hex text into bytes and decrypt stored passwords.
 */
package com.quatetix.device2.socket.bean;

import static com.quatetix.device2.socket.beanV4.HSMInfo.LOGIN_PROTOCOL_01;
import static com.quatetix.device2.socket.beanV4.HSMInfo.LOGIN_PROTOCOL_02;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.digests.SM3Digest;
import com.quatetix.device2.socket.SMS4;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.svs.SVSException;
import com.quatetix.swsvs.util.ByteUtil;
import com.quatetix.swsvs.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class ReqLogin{
    
    Logger logger = GlobalData.log;
    
    private int nTotalLength;
    
    private int nProtocolVersion;
    
    private int nSessionID;
    
    private byte[] connectPwd = null;
    
    private byte[] priKeyAuthCode = null;
    
    
    private byte[] reserved = new byte[16];
    

	public ReqLogin(int nTotalLength, int nProtocolVersion, int nSessionID) {
		super();
		this.nTotalLength = nTotalLength;
		this.nProtocolVersion = nProtocolVersion;
		this.nSessionID = nSessionID;
	}
	
	public ReqLogin() {
		this(60, LOGIN_PROTOCOL_01, 123);
	}
    
    
    /**
     * Must be called before encode; until then connectPwd and priKeyAuthCode are null, so encode
     * stops after the 12 header bytes. Cloning leaves the caller's array unchanged.
     */
    public void setConnectPwd(byte[] sConnectPwd)throws CryptoException{
    	
    	sConnectPwd = sConnectPwd.clone();
    	if(8 ==sConnectPwd.length){
    		
    		// 60 = three 4-byte ints + 16-byte password field + 16-byte auth code + 16 reserved
    		// bytes; the 8 password bytes are followed by 8 zero bytes, and the auth code stays
    		// all zero.
    		nTotalLength = 60;
            nProtocolVersion = LOGIN_PROTOCOL_01;
            
            connectPwd = new byte[16];
            priKeyAuthCode = new byte[16];
            System.arraycopy(sConnectPwd, 0, connectPwd, 0, sConnectPwd.length);
           
    	} else {
            
            // 124 = 12 + 64-byte password field + 32-byte auth code + 16 reserved bytes; only the
            // first 32 bytes of the password field receive the digest, the rest stay zero.
            nTotalLength = 124;
            nProtocolVersion = LOGIN_PROTOCOL_02;
            connectPwd = new byte[64];
            priKeyAuthCode = new byte[32];
            String passHex = new String(sConnectPwd,Charset.defaultCharset());
            byte[] passBin = Bytes.hex2bytes(passHex);
            byte[] passwd = getPlainPSD(passBin);
            System.arraycopy(passwd, 0, connectPwd, 0, passwd.length);
    	}
    }
    
    public byte[] encode(){
    	ByteArrayOutputStream out=new ByteArrayOutputStream();
    	try{
    		out.write(Bytes.int2bytes(nTotalLength));
    		out.write(Bytes.int2bytes(nProtocolVersion));
    		out.write(Bytes.int2bytes(nSessionID));
	    	out.write(connectPwd);
	    	out.write(priKeyAuthCode);
	    	out.write(reserved);
    	}catch(Exception e){
    		
    		logger.log(Level.SEVERE, e.getMessage(),e);
    		
    	}
		
		return out.toByteArray();
    }
    /**
     * Odd-length input gets a leading '0', so "abc" becomes "0abc" and yields {0x0a, 0xbc}; any
     * pair that is not hex makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToByteArray(String inHex){ 
        int hexlen = inHex.length();
        byte[] result;
        if(hexlen % 2 == 1){
            //奇数
            hexlen++;
            result = new byte[hexlen/2];
            inHex="0"+inHex;
        }else {
            //偶数
            result = new byte[hexlen/2];
        }
        int j=0; 
        for(int i=0; i<hexlen; i+=2){
            result[j]=(byte)Integer.parseInt(inHex.substring(i,i+2),16);     
            j++; 
        }
        return result; 
    }

    // Decrypts the password and returns its SM3 digest
    private byte[] getPlainPSD(byte[] cipherPWD) throws CryptoException {
    // The digest is always 32 bytes whatever the password length, which is why the 64-byte field
    // in the second layout is only half filled.
    byte[] pwd = decPasswd(cipherPWD);  
    byte[] md = new byte[32];  
    SM3Digest sm3 = new SM3Digest();  
    sm3.update(pwd,0,pwd.length);  
    sm3.doFinal(md, 0);
    return md;
    } 

    public static byte[] decPasswd(byte[] passwd) throws CryptoException {
        byte[] plain = null;
        byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        
        try {
            byte[] plainText = SMS4.decodeSMS4(passwd, key);
            // strip the 0x80 padding marker and everything after it
            int index = plainText.length-1;
            while(index>=0 && plainText[index] != (byte)0x80){
                index--;
            }
            // If no 0x80 byte is found, index ends at -1, new byte[-1] throws, and the catch turns
            // that into CryptoException. Example: decrypted bytes 'p','w',0x80,0,0… give index 2
            // and a 2-byte result.
            plain = new byte[index];
            System.arraycopy(plainText, 0, plain, 0, index);
            
            return plain;
        } catch (Exception e) {
            throw new CryptoException("解密口令异常", e);
        }
    }

    /**
     * Converts hex text to ciphertext with hexToByteArray, decrypts it, and builds a String from
     * the plain bytes through ByteUtil; an SVSException from that step is rewrapped as
     * CryptoException.
     */
    public static String decPasswd(String passwd) throws CryptoException {
        try {
            return ByteUtil.getStringByCharset(decPasswd(hexToByteArray(passwd)));
        } catch (SVSException e) {
            throw new CryptoException(e);
        }
    }
}

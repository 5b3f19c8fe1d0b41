/*
 * Builds the fixed-size login message, whose layout depends on the HSMInfo login protocol. The
 * constructor chooses the total length, the password field size and the auth-code size, then turns
 * the password string into bytes: raw, hex-decoded, or decrypted and hashed by getPlainPSD. encode
 * then writes a 12-byte header (length, protocol, session id), followed by the password, its zero
 * padding, a zeroed auth code and 16 zeroed reserved bytes.
 */
package com.quatetix.device2.socket.beanV4;

import com.quatetix.device2.digests.SM3Digest;
import com.quatetix.device2.sm4.SM4;
import com.quatetix.device2.sm4.SM4_Context;
import java.util.logging.Logger;
import com.quatetix.net.util.BytesUtil;

import java.nio.charset.Charset;

public class LoginRequest extends Request {
    /**
     * Shadows Request's nTotalLength. getTotalLength and encode here use this copy, so Request's
     * calc methods never change it.
     */
    private int nTotalLength;
    private int nProtocolVersion;
    private int nSessionID;
    private byte[] connectPwd;
    byte[] leftPwd;
    private int nPwdLength;
    private byte[] priKeyAuthCode;
    private byte[] reserved;


    public LoginRequest(HSMInfo hsmInfo) {
        // The superclass constructor still takes a task number from the shared counter. However,
        // getTaskSN here returns 0 and encode writes no task number.
        super(0);
        this.nProtocolVersion = hsmInfo.getLoginProtocol();
        this.nSessionID = 123;
        String passwd = hsmInfo.getPasswd();
        

        if (nProtocolVersion == HSMInfo.LOGIN_PROTOCOL_01)
        {
            //Protocol_01
            if (8 == passwd.length()) {
                // An 8-character password is sent as its default-charset bytes and zero-padded to
                // 16. For example, 8 bytes give 8 padding bytes and a total of 12+16+16+16=60.
                nTotalLength = 60;
                nPwdLength = 16;
                connectPwd = passwd.getBytes(Charset.defaultCharset());
            } else {            
                // Any other length uses a 64-byte password field, giving 12+64+16+16=108.
                nTotalLength = 108;
                nPwdLength = 64;	
                if (passwd.length()==64) {            	
				    // 64 hex digits decode to 32 bytes. If getPlainPSD fails, those 32 decoded
				    // bytes are sent as they are.
				    connectPwd = getPlainPSD(BytesUtil.hex2bytes(passwd));
                    if (connectPwd==null) {
                       connectPwd=BytesUtil.hex2bytes(passwd); 
                    }
				}
				else {
				  // Other lengths are hex-decoded and passed through getPlainPSD, with no
				  // fallback.
				  connectPwd = getPlainPSD(BytesUtil.hex2bytes(passwd));
				}
                
            }
            // For this protocol the auth code is always 16 zero bytes.
            priKeyAuthCode = new byte[16];
         } else if (nProtocolVersion == HSMInfo.LOGIN_PROTOCOL_02) {
             //Protocol_02
             nTotalLength = 124;
             nPwdLength = 64;
             priKeyAuthCode = new byte[32];
             // A 32-hex-digit password (16 bytes) is decrypted and hashed into 32 bytes. Any other
             // value is sent hex-decoded and must decode to at most 64 bytes, otherwise the
             // padding array below gets a negative size.
             if (passwd.length()==32) 
                connectPwd = getPlainPSD(BytesUtil.hex2bytes(passwd));
             else
                connectPwd = BytesUtil.hex2bytes(passwd);    
        }
        else {
            //Protocol_03
            nTotalLength = 124;
            nPwdLength = 64;
            priKeyAuthCode = new byte[32];
            // Reached for any protocol other than 01 and 02; setLoginProtocol only lets 03
            // through.
            connectPwd = BytesUtil.hex2bytes(passwd);
        }
        // Fills the password field up to nPwdLength and stays zeroed. For example, a 32-byte
        // digest in a 64-byte field is followed by 32 zero bytes.
        leftPwd = new byte[nPwdLength - connectPwd.length];
        reserved = new byte[16];        
    }

    @Override
    public void encode() {
        // The buffer is sized to nTotalLength, so the fields written below must add up to it
        // exactly, as in the sums in the constructor.
        requestMsg = new byte[nTotalLength];
        requestIndex = 0;

        writeInt(nTotalLength);
        writeInt(nProtocolVersion);
        writeInt(nSessionID);
        writeBytesNoLength(connectPwd);
        writeBytesNoLength(leftPwd);
        writeBytesNoLength(priKeyAuthCode);
        writeBytesNoLength(reserved);
    }
    
    // Decrypts the password with SM4-ECB and returns the SM3 digest of its first 8 bytes
    private byte[]  getPlainPSD(byte[] cipherPWD)
    {
	 	SM4_Context ctx=new SM4_Context();
		ctx.isPadding = false;
        ctx.mode = 0;
        byte[] key = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		SM4 sm4=new SM4();
		byte pwd[] ;
		try {
			
			sm4.sm4_setkey_dec(ctx, key);        
			pwd = sm4.sm4_crypt_ecb(ctx, cipherPWD);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any SM4 failure is printed and reported as null. Only the 64-digit protocol 01 case
			// falls back to the decoded bytes.
			return null;
		}
        
 		// An SM3 digest is 32 bytes, so a successful call always returns 32 bytes.
 		byte[] md = new byte[32];
        SM3Digest sm3 = new SM3Digest();
       	
		sm3.update(pwd, 0, 8);
		sm3.doFinal(md, 0);		
		return md;
    }

    @Override
    public int getTotalLength() {
        return this.nTotalLength;
    }

    @Override
    public int getTaskSN() {
        // Always 0, overriding the counter value taken in Request's constructor.
        return 0;
    }

    @Override
    public int getCommand() {
        // Always 0, even though the constructor passed command 0 upward.
        return 0;
    }

    @Override
    public void recordLog(Logger logger) {
        logger.fine("=> nTotalLength=" + nTotalLength);
        logger.fine("=> nProtocolVersion=" + Integer.toHexString(nProtocolVersion));
        logger.fine("=> nSessionID=" + nSessionID);
        logger.fine("=> connectPwd=******");
        // Only the password is masked; the other logged fields are header values or zero-filled
        // arrays.
        logger.fine("=> leftPwd=" + BytesUtil.bytes2hex(leftPwd));
        logger.fine("=> priKeyAuthCode=" + BytesUtil.bytes2hex(priKeyAuthCode));
        logger.fine("=> reserved=" + BytesUtil.bytes2hex(reserved));
    }
}

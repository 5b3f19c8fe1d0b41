/*
 * Holds an SM2 public key for use as a Bouncy Castle key parameter: the key index, key type and
 * bit length reported through the SwSM2KeyParams getters, plus the coordinates x and y, all set
 * only in the constructor.
 */
package com.quatetix.device2.bean;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class SM2PublicKeyParameters extends AsymmetricKeyParameter implements SwSM2KeyParams {

    private int keyIndex;
    private int keyType;
    private int bits;
    private BigInteger x;
    private BigInteger y;

    @Override
    public int getKeyIndex() {
        return keyIndex;
    }


    @Override
    public int getKeyType() {
        return keyType;
    }


    @Override
    public int getBits() {
        return bits;
    }


    //公钥值X
    public BigInteger getX() {
        return x;
    }

    //公钥值Y
    public BigInteger getY() {
        return y;
    }


    //构造函数
    public SM2PublicKeyParameters(int keyIndex, int keyType, int bits, BigInteger x, BigInteger y) {
        // Passing false marks the parameters as public, so isPrivate() returns false; the values
        // below are stored as given with no check.
        super(false);

        this.keyIndex = keyIndex;
        this.keyType = keyType;
        this.bits = bits;
        this.x = x;
        this.y = y;
    }

}

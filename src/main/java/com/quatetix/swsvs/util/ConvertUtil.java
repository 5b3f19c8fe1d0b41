package com.quatetix.swsvs.util;

import java.math.BigInteger;

/**
 * 此类内为对字节数据进行转义的方法实现
 */
public class ConvertUtil {
  /**
   * Integer → byte
   * 
   * @param num input
   * @return byte[]
   */
  public static byte[] IntToByte(int num) {
    // Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
    byte bytes[] = new byte[4];
    bytes[0] = (byte) (0xff & (num >> 0)); // 取最低字节
    bytes[1] = (byte) (0xff & (num >> 8)); // 取次低字节
    bytes[2] = (byte) (0xff & (num >> 16)); // 取次高字节
    bytes[3] = (byte) (0xff & (num >> 24)); // 取最高字节
    return bytes;
  }

  /**
   * 将一个整型数填充到字节数字中
   * 
   * @param num input
   * @param bytes byte[]
   * @param pos int
   * @return byte[]
   */
  public static byte[] IntToByte(int num, byte[] bytes, int pos) {
    // Writes bytes[pos] to bytes[pos+3] in place and returns the same array; pos+4 must not exceed
    // bytes.length.
    bytes[pos] = (byte) (0xff & (num >> 0)); // 取最低字节
    bytes[pos + 1] = (byte) (0xff & (num >> 8)); // 取次低字节
    bytes[pos + 2] = (byte) (0xff & (num >> 16)); // 取次高字节
    bytes[pos + 3] = (byte) (0xff & (num >> 24)); // 取最高字节
    return bytes;
  }

  /**
   * char→byte
   * 
   * @param ch char
   * @return byte
   */
  public static byte CharToByte(char ch) {
    byte aByte;
    // Keeps only the low 8 bits: 'A' (0x41) stays 0x41, while U+4E2D becomes 0x2D.
    aByte = (byte) ch;
    return aByte;
  }

  /**
   * char[]-byte[]
   * 
   * @param chArray char
   * @return byte[]
   */
  public static byte[] CharToByte(char[] chArray) {
    int len = chArray.length;

    byte[] bytes = new byte[len];
    for (int i = 0; i < len; i++) {
      bytes[i] = (byte) chArray[i];
    }
    return bytes;
  }

  /**
   * string → byte
   * 
   * @param str string
   * @return byte[]
   */
  public static byte[] StringToByte(String str) {
    int len = str.length();
    byte[] bytes = new byte[len];
    for (int i = 0; i < len; i++) {
      // Each char is cut to its low byte, so the result length equals the char count and
      // characters above U+00FF are lost.
      bytes[i] = (byte) (str.charAt(i));
    }
    return bytes;
  }

  /**
   * byte->int
   * 
   * @param bytes byte[]
   * @return int
   */
  public static int ByteToInt(byte[] bytes) {
    // Reverse of IntToByte: reads bytes[0..3] little-endian. It needs at least four bytes, and any
    // extra are ignored.
    int num = 0;
    int temp;
    temp = ((0xff & bytes[0]) << 0);
    num = num | temp;
    temp = ((0xff & bytes[1]) << 8);
    num = num | temp;
    temp = ((0xff & bytes[2]) << 16);
    num = num | temp;
    temp = ((0xff & bytes[3]) << 24);
    num = num | temp;
    return num;
  }



  /**
   * byte[]→string
   * 
   * @param bytes byte[]
   * @return String
   */
  public static String ByteToString(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // The byte is sign-extended, so 0x80 becomes U+FF80, not U+0080. Bytes above 0x7F therefore
      // do not round-trip through StringToByte.
      sb.append((char) (bytes[i]));
    }
    return sb.toString();
  }

  /**
   * byte→char
   * 
   * @param aByte byte
   * @return char
   */
  public static char ByteToChar(byte aByte) {
    char ch;
    // Sign-extends the same way: (byte) 0xFF gives U+FFFF.
    ch = (char) aByte;
    return ch;
  }

  /**
   * byte[]→ char[]
   * 
   * @param bArray byte[]
   * @return char[]
   */
  public static char[] ByteToChar(byte[] bArray) {
    int len = bArray.length;
    char[] chArray = new char[len];
    for (int i = 0; i < len; i++) {
      chArray[i] = (char) bArray[i];
    }
    return chArray;
  }


  /**
   * 由密钥索引和密钥用途获得设备中对应元素的索引号 <br>
   * keyUsage为0x00010200时返回keyIndex*2，否则返回keyIndex*2-1
   * 
   * @param keyIndex int
   * @param keyUsage int
   * @return int
   */
  public static int TransKeyIndex(int keyIndex, int keyUsage) {
    int internalKeyIndex = 0;
    if (keyUsage == 0x00010200) {
      // Example: keyIndex 3 maps to 6 for usage 0x00010200 and to 5 for any other usage, so index
      // k uses slots 2k-1 and 2k.
      internalKeyIndex = keyIndex << 1;

    } else {
      internalKeyIndex = (keyIndex << 1) - 1;
    }
    return internalKeyIndex;
  }


  /**
   * 将BigInteger转换成N字节的byte数组，不足N字节时前补0
   * 
   * @param bigNum BigInteger
   * @param n int
   * @return byte[]
   */
  public static byte[] toNBytes(BigInteger bigNum, int n) {
    // toByteArray is two's complement and may add a leading 0x00 sign byte, which is dropped from
    // an n-byte value. Longer results come back unchanged, never trimmed. Example: 255 with n=4
    // gives {0x00,0xFF}, padded to {0,0,0,0xFF}.
    byte[] tmp = bigNum.toByteArray();
    if (tmp.length == n + 1 && tmp[0] == 0) {
      return java.util.Arrays.copyOfRange(tmp, 1, tmp.length);
    }
    if (tmp.length >= n) {
      return tmp;
    }
    byte[] val = new byte[n];
    java.util.Arrays.fill(val, (byte) 0);
    System.arraycopy(tmp, 0, val, n - tmp.length, tmp.length);
    return val;
  }

  /**
   * 第一位加0
   * 
   * @param val valu
   * @return byte[]
   */
  public static byte[] addZero(byte[] val) {
    // Always adds one byte, even when val already starts with 0.
    byte[] tmp = new byte[val.length + 1];
    tmp[0] = 0;
    System.arraycopy(val, 0, tmp, 1, val.length);
    return tmp;
  }

  /**
   * 去除前导0，全为0时返回null
   * 
   * @param val valu
   * @return byte[]
   */
  public static byte[] delZero(byte[] val) {
    int i = 0;
    for (i = 0; i < val.length; i++) {
      if (val[i] != 0)
        break;
    }
    // Empty input also returns null, not an empty array.
    if (i == val.length)
      return null;
    byte[] tmp = new byte[val.length - i];
    System.arraycopy(val, i, tmp, 0, tmp.length);
    return tmp;
  }

  /**
   * 添加填充字节
   * 
   * @param val val
   * @param num num
   * @param n N
   * @return byte[]
   */
  public static byte[] padd(byte[] val, int num, int n) {
    // A longer array is returned as the same instance; length n or less gives a new array.
    if (val.length > n)
      return val;
    byte[] tmp = new byte[n];
    // Only the low 8 bits of num are used as the left-padding byte.
    java.util.Arrays.fill(tmp, (byte) num);
    System.arraycopy(val, 0, tmp, n - val.length, val.length);
    return tmp;
  }


}

/*
 * Defines device and software error codes as offsets from two base values, and turns any code into
 * a display string. It looks up a Chinese message by the code's hex form in a resource bundle and
 * appends the code in brackets.
 */
package com.quatetix.device2.bean;

import java.util.Locale;
import java.util.ResourceBundle;

public class SwError {

    public static final int SDR_OK = 0x0;                                  /*成功*/
    public static final int SDR_BASE = 0x01000000;                         /*设备操作失败*/
    public static final int SWR_BASE = 0x01010000;                         /*软件方面错误*/

    public static final int SDR_UNKNOWERR = SDR_BASE + 0x00000001;      /*未知错误*/
    public static final int SWR_INVALID_PACKAGE = SWR_BASE + 0x00000005;      /*无效的数据包*/
    /**
     * Same value as SWR_INVALID_PACKAGE (0x01010005), so the two cannot be told apart and share
     * one bundle message.
     */
    public static final int SWR_INVALID_PARAMETERS = SWR_BASE + 0x00000005;      /*无效的参数*/
    public static final int SDR_KEYNOTEXIST = SDR_BASE +
            0x00000008;      /*密钥不存在*/
    public static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009;      /*不支持的算法类型*/
    public static final int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A;      /*不支持的算法模式*/
    public static final int SDR_FILENOEXIST = SDR_BASE + 0x00000012;      /*文件不存在*/


    /**
     * For 0x01000009 the lookup key is the string 0x01000009, eight upper-case hex digits; with a
     * bundle message M the result is M[ 0x01000009 ], otherwise just [ 0x01000009 ].
     */
    public static final String toErrorInfo(int nRetCode) {

        //将错误码转成16进制的字符
        String errorCode = String.format("0x%08X", nRetCode);

        //如果语言文件中有该错误码信息,则将其返回
        String message = null;
        try {
            String basename = "com.quatetix.device2.bean.errorCode";
            ResourceBundle myResourceBundle_CN = ResourceBundle.getBundle(basename, Locale.CHINA);

            message = myResourceBundle_CN.getString(errorCode).trim();
        } catch (Exception e) {
            // Any failure, such as a missing bundle or key, falls back to the code itself, which
            // the check below treats like no message.
            message = errorCode;
        }

        //以"[ 错误码 ]"的方式附加在错误信息之后
        String info = "[ " + errorCode + " ]";
        // A message that is empty after trimming, or that is just the code, leaves only the
        // bracketed code.
        if (message.length() != 0 && !message.equals(errorCode)) {
            info = message + info;
        }

        return info;
    }

}

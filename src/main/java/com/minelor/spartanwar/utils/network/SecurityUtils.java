package com.minelor.spartanwar.utils.network;

import android.util.Base64;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
    private static final String DAFAULT_CHARSET = "UTF-8";
    private static final String TAG = "SecurityUtils";
    public static String aesDefaultDecrypt(byte[] datasrc) {
        String str = "";
        try {
            str = new String(aesDecrypt(datasrc,NetUtils.fuck().getBytes(DAFAULT_CHARSET),new byte[16]),DAFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG,e);
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG,e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        if (str.equals("null")) {
            str = "";
        }
        return str;
    }
    public static String aesDecryptFromBase64(byte[] base64src, byte[] key) {
        String str = "";
        try {
            byte[] datasrc = Base64.decode(base64src,0);
            str = new String(aesDecrypt(datasrc,key,new byte[16]),DAFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG,e);
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG,e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        if (str.equals("null")) {
            str = "";
        }
        return str;
    }

    public static byte[] aesDecrypt(byte[] datasrc, byte[] private_key, byte[] iv_str) {
        if (private_key == null || (private_key.length != 16 && private_key.length != 24 && private_key.length != 32)) {
            DebugUtil.LogErr(TAG,"key's bit length is not 128/192/256");
            return null;
        } else if (iv_str != null && iv_str.length != 16) {
            DebugUtil.LogErr(TAG,"iv's bit length is not 16");
            return null;
        } else {
            try {
                SecretKeySpec sKeySpec;
                Cipher cipher;
                if (iv_str != null) {
                    sKeySpec = new SecretKeySpec(private_key, "AES/CBC/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(2, sKeySpec,new IvParameterSpec(iv_str));
                } else {
                    sKeySpec = new SecretKeySpec(private_key, "AES/ECB/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                    cipher.init(2, sKeySpec);
                }
                return cipher.doFinal(datasrc);
            } catch (Exception e) {
                DebugUtil.LogException(TAG,e);
            }
            return null;
        }
    }

    public static String aesDefaultEncrypt(final String src,String anotherkey) {
        String str = "";
        final String mykey;
        if(anotherkey == null || anotherkey.length() == 0){
            mykey = NetUtils.fuck();
        }
        else {
            mykey = anotherkey;
        }
        try {
            str = urlEncode(Base64.encodeToString(aesEncrypt(src.getBytes(DAFAULT_CHARSET),mykey.getBytes(DAFAULT_CHARSET),new byte[16]),2));
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG,e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        if (str.equals("null")) {
            str = "";
        }
        return str;
    }

    public static byte[] aesEncrypt(byte[] datasrc, byte[] private_key, byte[] iv_str) {
        if (private_key == null || (private_key.length != 16 && private_key.length != 24 && private_key.length != 32)) {
            return null;
        } else if (iv_str == null || iv_str.length == 16) {
            try {
                SecretKeySpec sKeySpec;
                Cipher cipher;
                if (iv_str != null) {
                    sKeySpec = new SecretKeySpec(private_key, "AES/CBC/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(1, sKeySpec, new IvParameterSpec(iv_str));
                } else {
                    sKeySpec = new SecretKeySpec(private_key, "AES/ECB/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                    cipher.init(1, sKeySpec);
                }
                return cipher.doFinal(datasrc);
            } catch (Exception e) {
                DebugUtil.LogException(TAG,e);
            }
            return null;
        } else {
            return null;
        }
    }

    public static String urlEncode(String s) {
        try {
            s = URLEncoder.encode(s,DAFAULT_CHARSET);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return s;
    }

    public static String urlDecode(String s) {
        try {
            s = URLDecoder.decode(s, DAFAULT_CHARSET);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return s;
    }

    public static String encodeBase64(String s) {
        try {
            s = Base64.encodeToString(s.getBytes(DAFAULT_CHARSET),2);

        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return s;
    }

    /**
     * @return 返回长度为32的16进制字符串
     */
    public static String md5Encode(String str){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = digest.digest(str.getBytes(DAFAULT_CHARSET));
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                int val = ((int) md5Bytes[i]) & 0xff;
                if (val < 16){
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            str = hexValue.toString();
            return str.toUpperCase(Locale.US);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return "";
    }


}

/*
 * Wraps AES encryption and decryption, URL and Base64 encoding and an MD5 hex digest in static
 * helpers that log failures through DebugUtil and return a fallback value instead of throwing.
 * aesDefaultEncrypt, aesDefaultDecrypt and aesDecryptFromBase64 pass a fresh 16-byte array as IV
 * to aesEncrypt or aesDecrypt, so those paths always run CBC mode. When no key is supplied, the
 * key is the UTF-8 bytes of NetUtils.fuck(). The encrypt path turns ciphertext into single-line
 * Base64 and then URL-encodes it, while the decrypt paths take either raw bytes or Base64.
 */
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
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String TAG = "SecurityUtils";
    /**
     * Decrypts raw ciphertext bytes, not Base64, with the NetUtils.fuck() key in CBC mode. If
     * aesDecrypt returns null, new String(null, ...) throws NullPointerException, which is caught,
     * so every failure returns "".
     */
    public static String aesDefaultDecrypt(byte[] datasrc) {
        String plainText = "";
        try {
            // The key string's UTF-8 bytes must number 16, 24 or 32; any other count makes
            // aesDecrypt log an error and return null.
            plainText = new String(aesDecrypt(datasrc,NetUtils.fuck().getBytes(DEFAULT_CHARSET),new byte[16]),DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG,e);
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG,e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        // A plaintext that is exactly "null" is also turned into "", so callers cannot tell it
        // apart from a failure.
        if (plainText.equals("null")) {
            plainText = "";
        }
        return plainText;
    }
    public static String aesDecryptFromBase64(byte[] base64src, byte[] key) {
        String plainText = "";
        try {
            // Base64.DEFAULT decoding accepts line breaks; malformed input throws
            // IllegalArgumentException, which the generic catch logs.
            byte[] datasrc = Base64.decode(base64src,Base64.DEFAULT);
            plainText = new String(aesDecrypt(datasrc,key,new byte[16]),DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG,e);
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG,e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        if (plainText.equals("null")) {
            plainText = "";
        }
        return plainText;
    }

    /**
     * The key length selects AES-128, -192 or -256 (16, 24 or 32 bytes). A null IV selects ECB
     * with no IV, and a 16-byte IV selects CBC. Any other IV length, a bad key or a decryption
     * error is logged and returns null.
     */
    public static byte[] aesDecrypt(byte[] datasrc, byte[] key, byte[] iv) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            DebugUtil.LogErr(TAG,"key's bit length is not 128/192/256");
            return null;
        } else if (iv != null && iv.length != 16) {
            DebugUtil.LogErr(TAG,"iv's bit length is not 16");
            return null;
        } else {
            try {
                SecretKeySpec sKeySpec;
                Cipher cipher;
                if (iv != null) {
                    sKeySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, sKeySpec,new IvParameterSpec(iv));
                } else {
                    sKeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
                }
                // doFinal strips the PKCS7 padding; a padding error, such as one caused by the
                // wrong key, throws and is caught below.
                return cipher.doFinal(datasrc);
            } catch (Exception e) {
                DebugUtil.LogException(TAG,e);
            }
            return null;
        }
    }

    /**
     * A null or empty anotherkey falls back to the NetUtils.fuck() key.
     */
    public static String aesDefaultEncrypt(final String src,String anotherkey) {
        String cipherText = "";
        final String mykey;
        if(anotherkey == null || anotherkey.length() == 0){
            mykey = NetUtils.fuck();
        }
        else {
            mykey = anotherkey;
        }
        try {
            // Example: a 5-byte src pads to one 16-byte block, which encodes to 24 Base64
            // characters ending in "=="; URL encoding then turns each "=" into "%3D", and likewise
            // "+" into "%2B" and "/" into "%2F". A null src throws NullPointerException and the
            // method returns "".
            cipherText = urlEncode(Base64.encodeToString(aesEncrypt(src.getBytes(DEFAULT_CHARSET),mykey.getBytes(DEFAULT_CHARSET),new byte[16]),Base64.NO_WRAP));
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG,e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        if (cipherText.equals("null")) {
            cipherText = "";
        }
        return cipherText;
    }

    /**
     * Applies the same key and IV rules as aesDecrypt, but an invalid key or IV returns null
     * without logging.
     */
    public static byte[] aesEncrypt(byte[] datasrc, byte[] key, byte[] iv) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            return null;
        } else if (iv == null || iv.length == 16) {
            try {
                SecretKeySpec sKeySpec;
                Cipher cipher;
                if (iv != null) {
                    sKeySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
                } else {
                    sKeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
                    cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
                }
                // The output length is the input length rounded up to the next multiple of 16,
                // with at least one padding byte, so 16 input bytes give 32 output bytes.
                return cipher.doFinal(datasrc);
            } catch (Exception e) {
                DebugUtil.LogException(TAG,e);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Form-encodes the string as UTF-8, so a space becomes "+". On any exception, including a null
     * s, the input is returned unchanged.
     */
    public static String urlEncode(String s) {
        try {
            s = URLEncoder.encode(s,DEFAULT_CHARSET);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return s;
    }

    /**
     * Turns "+" back into a space. A malformed "%" escape throws IllegalArgumentException and the
     * input is returned unchanged.
     */
    public static String urlDecode(String s) {
        try {
            s = URLDecoder.decode(s, DEFAULT_CHARSET);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return s;
    }

    /**
     * NO_WRAP keeps the output on one line. On failure the original string comes back, not an
     * encoded one.
     */
    public static String encodeBase64(String s) {
        try {
            s = Base64.encodeToString(s.getBytes(DEFAULT_CHARSET),Base64.NO_WRAP);

        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return s;
    }

    /**
     * @return 返回长度为32的16进制字符串
     */
    public static String md5Encode(String str){
        // Hashes the UTF-8 bytes and builds two hex digits per byte, so the 16-byte digest always
        // becomes 32 characters; a null str or other failure returns "".
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = digest.digest(str.getBytes(DEFAULT_CHARSET));
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255 and
                // then "ff".
                int val = md5Bytes[i] & 0xff;
                // toHexString drops the leading zero, so for example 10 gives "a"; prepending "0"
                // gives "0a" and keeps the fixed width.
                if (val < 16){
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            str = hexValue.toString();
            // The fixed locale keeps uppercasing independent of the device language.
            return str.toUpperCase(Locale.US);
        } catch (Exception e) {
            DebugUtil.LogException(TAG,e);
        }
        return "";
    }


}

package com.prinolor.live.app.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds MD5 hex helpers and a Bitmap to Base64 encoder.
 */
public class Base64 {

    /**
     * Returns the 32-character lowercase hex MD5 of val in the default charset; a null val throws
     * NullPointerException.
     */
    public static String getMD5(String val) {
        String result = null;
        MessageDigest md5 = null;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());
            byte[] digest = md5.digest();//加密
            // An MD5 digest is always 16 bytes, giving 32 hex characters.
            int j = 16;
            char hex[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte b = digest[i];
                // The byte is sign-extended before the shift, so & 0xf is needed; e.g. 0xA3 gives
                // 'a' then '3'.
                hex[k++] = hexDigits[b >>> 4 & 0xf];
                hex[k++] = hexDigits[b & 0xf];
            }
            result = new String(hex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 计算文件的md5
     */
    public static String getFileMD5(File file) {
        if (file != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Reads in 8 KB chunks so a large file is never held in memory at once.
                byte[] buf = new byte[8192];
                //存储获取到的字节
                int readin = 0;
                //生成md5特征码
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                do {
                    //将内容从流中读进buf数组
                    readin = fis.read(buf);
                    // read returns -1 at end of file, which ends the loop.
                    if (readin > 0) {
                        //将buf数组的内容更新到md5摘要中
                        md5.update(buf, 0, readin);
                    } else {
                        //已读完
                        break;
                    }
                } while (true);
                //生成十六进制的字符串
                return toHexString(md5.digest(), "");
            } catch (Exception e) {
                WCYLog.error("getFileMD5 has an exception " + e.getMessage());
            } finally {
                if (fis != null) {
                    //关闭流操作
                    try {
                        fis.close();
                    } catch (IOException e) {
                        WCYLog.printStackTrace(e);
                    }
                }

            }
        }

        return "";
    }

    /**
     * 将字节数组转换成十六进制的字符串
     *
     * @param bytes     要转换的字节数组
     * @param separator 分隔符，未使用
     */
    private static String toHexString(byte[] bytes, String separator) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF makes the byte unsigned and a single digit gets a leading zero, e.g. 0x0F
            // becomes "0f".
            String tmp = Integer.toHexString(b & 0xFF);
            if (tmp.length() == 1) {
                hexString.append("0").append(tmp);
            } else {
                hexString.append(tmp);
            }
        }
        return hexString.toString();
    }

    /**
     * 将Bitmap转换为base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        StringBuilder resultBase64 = null;
        ByteArrayOutputStream out = null;
        if (bitmap != null) {
            try {
                out = new ByteArrayOutputStream();
                // 将bitmap存入字节数组流
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // 将图片流以字符串形式存储下来
                byte[] byteArrayImage = out.toByteArray();
                out.flush();
                out.close();
                resultBase64 = new StringBuilder();
                resultBase64.append(android.util.Base64.encodeToString(byteArrayImage, android.util
                        .Base64.DEFAULT));
                return resultBase64.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }


}

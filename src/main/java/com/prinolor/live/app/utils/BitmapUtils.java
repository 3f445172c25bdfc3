package com.prinolor.live.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * 按采样率压缩读取图片：取最大的2的幂作为采样率，使短边仍不小于size
     *
     * @param path 图片路径
     * @param size 目标尺寸（像素）
     */
    public static Bitmap getCompressImageBySampleSize(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int minSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // For 4000×3000 and size 700: 1500 ≥ 700 gives 2, 750 ≥ 700 gives 4, and 375 stops the
        // loop. The sample size is 4, with a short side of 750.
        while (minSide / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}

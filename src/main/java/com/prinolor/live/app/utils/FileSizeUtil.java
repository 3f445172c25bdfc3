package com.prinolor.live.app.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileSizeUtil {

    /**
     * 删除指定路径的文件
     *
     * @return 是否删除成功
     */
    public static boolean deleteFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        // Directories and missing paths return false and nothing is deleted.
        return file.isFile() && file.delete();
    }
}

package com.prinolor.live.app.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流工具
 */
public class IOUtils {

    /**
     * 关闭流，忽略关闭时的异常
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                // A close failure is logged, not rethrown, so this can be called from finally
                // blocks.
                stream.close();
            } catch (IOException e) {
                WCYLog.printStackTrace(e);
            }
        }
    }
}

// Stand-in for the Tencent player SDK (not served by any registry): process-wide cache settings,
// kept as given.
package com.tencent.rtmp;

public class TXPlayerGlobalSetting {
    private static String sCacheFolderPath;
    private static int sMaxCacheSizeMB;

    /**
     * Stored only and never read: the SDK caches media files in this folder, but this stub creates
     * and writes nothing there.
     */
    public static void setCacheFolderPath(String path) {
        sCacheFolderPath = path;
    }

    public static void setMaxCacheSize(int sizeMB) {
        sMaxCacheSizeMB = sizeMB;
    }
}

/*
 * Holds one lazily created shared instance that stores the doc path and maps numeric options from
 * JS onto values for the player SDK. init sets the path here, and startPreloadWithModel uses the
 * media type mapping.
 */
package com.garviren.tencentvodplayer;

import java.io.File;

/**
 * 视频资源加载管理器 类型转换
 */
public class RYVodPreloadManagerDataModel {

    public static RYVodPreloadManagerDataModel sInstance;
    /**
     * The instance is created on the first call and reused afterwards, so every caller shares one
     * mDocPath.
     */
    public static RYVodPreloadManagerDataModel getInstance() {
        if (sInstance == null) {
            sInstance = new RYVodPreloadManagerDataModel();
        }
        return sInstance;
    }

    private String mDocPath;
    /**
     * 设置 docPath 缓存路径需为实际路径
     */
    public boolean setPath(String path) {
        // The path is stored before the check, so it is kept even when creation fails. Any
        // existing path counts as success.
        this.mDocPath = path;
        File cache = new File(this.mDocPath);
        if (!cache.exists()) {
            return cache.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * 内容分类
     *
     * @param mediaType 传入值
     * @return 内容分类值
     */
    public int hyMediaType(int mediaType) {
        // Values 0 to 4 pass through unchanged. For example, 7 falls to the default and gives
        // -911.
        switch (mediaType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -911; // 超出内容分类取值范围
        }
    }

    /**
     * mp4内容加密等级
     *
     * @param mp4EncryptionLevel 传入值
     * @return 加密等级值
     */
    public int hyMp4EncryptionLevel(int mp4EncryptionLevel) {
        // Values 0 to 2 pass through unchanged, and any other value, such as 3, gives -911.
        switch (mp4EncryptionLevel) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return -911; // mp4内容加密等级的取值范围为 [0, 2]
        }
    }
}

/*
 * Converts Tencent VOD download records into fastjson objects: jsMediaInfoList hands each record
 * to jsMediaInfo, which nests the data source built by jsDataSource, which in turn nests the auth
 * parameters from jsPlayerAuthParams. Integer codes pass through small lookup tables on the way,
 * and any value outside a table becomes -911. A null input at any level gives an empty object or
 * array instead of an exception. One lazily created instance is shared through getInstance, and
 * setPath stores a directory on it and makes sure it exists.
 */
package com.garviren.tencentvodplayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXPlayerAuthBuilder;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import java.io.File;
import java.util.List;

public class RYVodDownloadManagerDataModel {
    public static RYVodDownloadManagerDataModel sInstance = null;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static RYVodDownloadManagerDataModel getInstance(){
        if (sInstance == null)
            sInstance = new RYVodDownloadManagerDataModel();
        return sInstance;
    }

    private String mDocPath = null;

    /**
     * The path is stored before the check, so it is kept even when creation fails. Returns true if
     * something already exists at the path or mkdirs creates it, and false if mkdirs fails.
     */
    public boolean setPath(String path){
        mDocPath = path;

        boolean exists = true;
        File dir = new File(mDocPath);
        if (!dir.exists())
            exists = dir.mkdirs();

        return exists;
    }

    /**
     * A null builder gives an empty object, so the "auth" entry of jsDataSource holds an object
     * even when there is no builder. The value from getExper is stored under the key "expr".
     */
    private JSONObject jsPlayerAuthParams(TXPlayerAuthBuilder authsrc){
        JSONObject json = new JSONObject();
        if (authsrc == null)
            return json;

        json.put("appId", authsrc.getAppId());
        json.put("fileId", authsrc.getFileId());
        json.put("timeout", authsrc.getTimeout());
        json.put("expr", authsrc.getExper());
        json.put("us", authsrc.getUs());
        json.put("sign", authsrc.getSign());
        json.put("isHttps", authsrc.isHttps());

        return json;
    }

    private JSONObject jsDataSource(TXVodDownloadDataSource source){
        JSONObject json = new JSONObject();
        if (source == null)
            return json;

        // The quality code is remapped through jsVodQuality, so 1000 becomes 7 and an unlisted
        // value such as 9 becomes -911. The other fields are copied as read.
        int quality = jsVodQuality(source.getQuality());
        JSONObject auth = jsPlayerAuthParams(source.getAuthBuilder());

        json.put("quality", quality);
        json.put("token", source.getToken());
        json.put("fileId", source.getFileId());
        json.put("pSign", source.getPSign());
        json.put("appId", source.getAppId());
        json.put("userName", source.getUserName());
        json.put("overlayKey", source.getOverlayKey());
        json.put("overlayIv", source.getOverlayIv());
        json.put("templateName", source.getTemplateName());
        json.put("auth", auth);

        return json;
    }

    public JSONObject jsMediaInfo(TXVodDownloadMediaInfo srcinfo){
        JSONObject jsoninfo = new JSONObject();
        if (srcinfo == null)
            return jsoninfo;

        // The state goes through jsMediaInfoState. A record with no data source still gets an
        // empty "dataSource" object.
        int state = jsMediaInfoState(srcinfo.getDownloadState());
        JSONObject datasource = jsDataSource(srcinfo.getDataSource());

        jsoninfo.put("url", srcinfo.getUrl());
        jsoninfo.put("duration", srcinfo.getDuration());
        jsoninfo.put("userName", srcinfo.getUserName());
        jsoninfo.put("playableDuration", srcinfo.getPlayableDuration());
        jsoninfo.put("size", srcinfo.getSize());
        jsoninfo.put("downloadSize", srcinfo.getDownloadSize());
        jsoninfo.put("progress", srcinfo.getProgress());
        jsoninfo.put("playPath", srcinfo.getPlayPath());
        jsoninfo.put("downloadState", state);
        jsoninfo.put("dataSource", datasource);
        jsoninfo.put("preferredResolution", srcinfo.getPreferredResolution());
        jsoninfo.put("isDownloadFinished", srcinfo.isDownloadFinished());
        jsoninfo.put("isResourceBroken", srcinfo.isResourceBroken());
        jsoninfo.put("taskId", srcinfo.getTaskId());

        return jsoninfo;
    }

    public JSONArray jsMediaInfoList(List<TXVodDownloadMediaInfo> srclist){
        JSONArray jsonlist = new JSONArray();
        // A null or empty list gives an empty array. A null element becomes an empty object, so
        // the output keeps one entry per input element, in order.
        if (srclist == null || srclist.isEmpty())
            return jsonlist;

        for (int i=0; i<srclist.size(); i++){
            JSONObject json = jsMediaInfo(srclist.get(i));
            jsonlist.add(json);
        }

        return jsonlist;
    }

    // -911 marks a value that has no mapping
    private int  jsMediaInfoState(int iValue){
        // Codes 0 to 4 come back unchanged, so 3 returns 3, while 5 or -1 gives -911.
        if (0 == iValue)
            return 0;
        else if (1 == iValue)
            return 1;
        else if (2 == iValue)
            return 2;
        else if (3 == iValue)
            return 3;
        else if (4 == iValue)
            return 4;
        else
            return -911;
    }

    private int jsVodQuality(int iValue){
        // Codes 0 to 6 and the heights 240, 360, 480, 540, 720 and 1080 pass through unchanged.
        // The only value that changes is 1000, which becomes 7, and anything else, including 7
        // itself, gives -911.
        if (0 == iValue)
            return 0;
        else if (1 == iValue)
            return 1;
        else if (2 == iValue)
            return 2;
        else if (3 == iValue)
            return 3;
        else if (4 == iValue)
            return 4;
        else if (5 == iValue)
            return 5;
        else if (6 == iValue)
            return 6;
        else if (1000 == iValue)
            return 7;
        else if (240 == iValue)
            return 240;
        else if (360 == iValue)
            return 360;
        else if (480 == iValue)
            return 480;
        else if (540 == iValue)
            return 540;
        else if (720 == iValue)
            return 720;
        else if (1080 == iValue)
            return 1080;
        else
            return -911;
    }

    /**
     * This is the jsVodQuality table without the 1000 entry, so both 1000 and 7 give -911 here,
     * while 720 returns 720.
     */
    public int hyVodQuality(int iValue){
        if (0 == iValue)
            return 0;
        else if (1 == iValue)
            return 1;
        else if (2 == iValue)
            return 2;
        else if (3 == iValue)
            return 3;
        else if (4 == iValue)
            return 4;
        else if (5 == iValue)
            return 5;
        else if (6 == iValue)
            return 6;
        else if (240 == iValue)
            return 240;
        else if (360 == iValue)
            return 360;
        else if (480 == iValue)
            return 480;
        else if (540 == iValue)
            return 540;
        else if (720 == iValue)
            return 720;
        else if (1080 == iValue)
            return 1080;
        else
            return -911;
    }
}

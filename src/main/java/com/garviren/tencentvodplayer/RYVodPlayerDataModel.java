/*
 * Turns Tencent VOD player data, namely bitrate entries and track lists, into fastjson objects and
 * arrays, and remaps integer codes through small tables where an unlisted value gives -911.
 * jsImage writes a bitmap to a file beneath the directory stored by setPath, and isInsideDocPath
 * checks that the resolved file stays inside that directory, so setPath must run before jsImage.
 * One lazily created instance is shared through getInstance. Its directory is held separately from
 * the one in RYVodDownloadManagerDataModel, so each class needs its own setPath call.
 */
package com.garviren.tencentvodplayer;

import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXBitrateItem;
import com.tencent.rtmp.TXTrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class RYVodPlayerDataModel {
    private static final String TAG = "RYVodPlayerDataModel";

    public static RYVodPlayerDataModel sInstance = null;

    public static RYVodPlayerDataModel getInstance(){
        if (sInstance == null)
            sInstance = new RYVodPlayerDataModel();
        return sInstance;
    }

    private String mDocPath = null;
    /**
     * Returns true if the path already exists or mkdirs creates it. The path is stored even when
     * creation fails.
     */
    public boolean setPath(String path){
        mDocPath = path;

        boolean exists = true;

        File dir = new File(mDocPath);
        if (!dir.exists()) {
            exists = dir.mkdirs();
        }

        return exists;
    }

    private JSONObject jsBitrateItem(TXBitrateItem src){
        JSONObject json = new JSONObject();

        if (src == null)
            return json;

        json.put("index", src.index);
        json.put("width", src.width);
        json.put("height", src.height);
        json.put("bitrate", src.bitrate);

        return json;
    }
    /**
     * A null or empty list gives an empty array, and a null element becomes an empty object, so
     * the output matches the input one to one.
     */
    public JSONArray jsBitrateItemList(List<TXBitrateItem> src){
        JSONArray array = new JSONArray();
        if (src == null || src.isEmpty())
            return array;

        for (TXBitrateItem element: src) {
            JSONObject json = jsBitrateItem(element);
            array.add(json);
        }

        return array;
    }

    /**
     * Code 0 gives the SubRip MIME type and 1 gives the WebVTT one. Any other code gives null
     * rather than -911, because the result is a String.
     */
    public String hySubtitleMimeType(int iValue){
        if (0 == iValue)
            return  "text/x-subrip";
        else if (1 == iValue)
            return  "text/vtt";
        else
            return null;
    }

    private JSONObject jsTrackInfo(TXTrackInfo src){
        JSONObject json = new JSONObject();
        if (src == null)
            return json;

        // The track type is remapped through jsMediaTrackType, and the other fields are copied as
        // read.
        int trackType = jsMediaTrackType(src.trackType);

        json.put("trackType", trackType);
        json.put("trackIndex", src.trackIndex);
        json.put("name", src.name);
        json.put("isSelected", src.isSelected);
        json.put("isExclusive", src.isExclusive);
        json.put("isInternal", src.isInternal);

        return json;
    }
    public JSONArray jsTrackInfoList(List<TXTrackInfo> src){
        JSONArray array = new JSONArray();

        if (src == null || src.isEmpty())
            return array;

        for (int i=0; i< src.size(); i++){
            JSONObject json = jsTrackInfo(src.get(i));
            array.add(json);
        }

        return array;
    }

    // Saves the bitmap under the doc path; only jpeg and png extensions are written
    public String jsImage(Bitmap bitmap, String path) {
        // The relative path is joined with "/", so "shots/a.png" under "/data/doc" gives
        // "/data/doc/shots/a.png".
        String imgpath = mDocPath + "/" + path;

        boolean canWrite = true;
        File file = new File(imgpath);
        // A path that resolves outside the directory, such as "../x.png", returns "" before
        // anything is deleted or written.
        if (!isInsideDocPath(file))
            return "";
        // An existing file is removed first. If the delete fails, nothing is written and "" is
        // returned.
        if (file.exists())
            canWrite = file.delete();

        if (canWrite){
            File parent = file.getParentFile();
            // Missing parent folders are created, and if that fails the method returns "".
            if (parent != null && (parent.exists() || parent.mkdirs())) {
                try {
                    Bitmap.CompressFormat imageFormat = null;

                    // The extension is the text after the last dot, compared ignoring case. So
                    // "a.PNG" selects PNG, "a.jpg" matches neither and returns "", and a path with
                    // no dot is compared whole.
                    final String ext = path.substring(path.lastIndexOf(".") + 1);
                    if (ext.equalsIgnoreCase("jpeg")) {
                        imageFormat = Bitmap.CompressFormat.JPEG;
                    } else if (ext.equalsIgnoreCase("png")) {
                        imageFormat = Bitmap.CompressFormat.PNG;
                    }
                    // The file is opened only for a known format, and closed even when a write
                    // fails.
                    if (imageFormat != null) {
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            bitmap.compress(imageFormat, 100, fos);
                            fos.flush();
                        }

                        // Success returns the relative path prefixed with "_doc/", such as
                        // "_doc/shots/a.png". Every failure returns "" instead.
                        return "_doc/" + path;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "save image failed: " + e.getMessage());
                }
            }
        }

        return "";
    }

    private boolean isInsideDocPath(File file) {
        try {
            // Both paths are made canonical, which resolves ".." and symbolic links. The base gets
            // a trailing separator so that /data/doc does not accept /data/doc2/a.png, and a file
            // equal to the base itself fails the prefix test.
            String base = new File(mDocPath + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            Log.e(TAG, "resolve image path failed: " + e.getMessage());
            return false;
        }
    }

    // -911 marks a value that has no mapping
    private int jsMediaTrackType(int iValue){
        // Codes 0 to 3 pass through unchanged, so 2 returns 2, and any other code gives -911.
        if (0 == iValue)
            return 0;
        else if (1 == iValue)
            return 1;
        else if (2 == iValue)
            return 2;
        else if (3 == iValue)
            return 3;
        else
            return -911;
    }

    public int hyMediaType(int iValue){
        // Codes 0 to 2 pass through unchanged, and anything else gives -911.
        if (0 == iValue)
            return 0;
        else if (1 == iValue)
            return 1;
        else if (2 == iValue)
            return 2;
        else
            return -911;
    }

    public int hyRenderMode(int iValue){
        // 0 and 1 are swapped, so 0 returns 1 and 1 returns 0. Any other value gives -911.
        if (0 == iValue)
            return 1;
        else if (1 == iValue)
            return 0;
        else
            return -911;
    }

    public int hyRenderRotation(int iValue){
        // Each code from 0 to 3 becomes that many quarter turns in degrees, so 2 gives 180. Any
        // other code gives -911.
        if (0 == iValue)
            return 0;
        else if (1 == iValue)
            return 90;
        else if (2 == iValue)
            return 180;
        else if (3 == iValue)
            return 270;
        else
            return -911;
    }
}

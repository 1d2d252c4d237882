/*
 * Offers static helpers that read and cache the display size, plus an instance that queries an
 * HTTP service through OkHttp. checkAuth sends an app id, package name and module, returns the
 * boolean "status" from the JSON reply, and keeps the reply's "appid" in mApplicationId. getPSign
 * sends that stored id along with an app id and file id and returns the reply's "pSign", so it
 * depends on an earlier checkAuth on the same instance. Both calls block until the reply arrives,
 * so on Android they belong off the main thread.
 */
package com.garviren.tencentvodplayer;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RYVodPlayerUtils {
    private static final String sTag = "RYVodPlayerUtils";

    private static Point sPoint;

    public static RYVodPlayerUtils sInstance = null;
    public static RYVodPlayerUtils getInstance(){
        if (sInstance == null)
            sInstance = new RYVodPlayerUtils();

        return sInstance;
    }

    public static int getScreenWidth(Context context) {
        // Width and height share sPoint. Whichever is called first reads the display once, and
        // later calls return that cached size without using their context.
        if (sPoint == null) {
            sPoint = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(sPoint);
        }

        return sPoint.x;
    }

    public static int getScreenHeight(Context context) {
        if (sPoint == null) {
            sPoint = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(sPoint);
        }
        return sPoint.y;
    }

    private final String	mAuthUrl	= "https://auth-server.example";
    private String mApplicationId	= "";

    public boolean checkAuth(String Authtoken, JSONObject param) {
        // Without appId or packageName, no request is made and false is returned.
        if (!param.containsKey("appId") || !param.containsKey("packageName"))
            return false;

        String AppId = param.getString("appId");
        String packageName = param.getString("packageName");
        String modules = param.getString("module");
        String url = mAuthUrl + Authtoken + "?appId=" + AppId + "&packageName=" +packageName+ "&module=" +modules;

        OkHttpClient httpclient = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();
        // execute() is synchronous, and try-with-resources closes the response on every exit.
        try (Response response = httpclient.newCall(request).execute()) {
            if (response.body() == null)
                return false;

            try {
                // A body that is not JSON, or a reply with no "status" key, makes parsing or
                // unboxing throw. That is caught below and yields false, and since mApplicationId
                // is assigned only after status has been read, it keeps its earlier value in that
                // case.
                String resstr = response.body().string();
                JSONObject checkjson = JSON.parseObject(resstr);
                boolean bl = checkjson.getBoolean("status");
                mApplicationId = checkjson.getString("appid");

                return bl;
            }
            catch (Exception ex){
                Log.e(sTag, "checkAuth: " +ex.getMessage());
            }
        } catch (IOException e) {
            Log.e(sTag, "checkAuth: " +e.getMessage());
        }

        return false;
    }

    public String getPSign(String Authtoken, JSONObject param){
        // Without appId or fileId, no request is made and "" is returned.
        if (!param.containsKey("appId") || !param.containsKey("fileId"))
            return "";

        String AppId = param.getString("appId");
        String fileId = param.getString("fileId");
        String modules = param.getString("module");
        // mApplicationId is the "appid" from the last checkAuth reply that carried a status, or ""
        // if no such reply has arrived.
        String url = mAuthUrl + Authtoken +"?mApplicationId=" +mApplicationId + "&appId="+AppId+"&fileId="+fileId;

        OkHttpClient httpclient = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();
        try (Response response = httpclient.newCall(request).execute()) {
            if (response.body() == null)
                return "";
            try {
                // A reply that parses but has no "pSign" key gives null, not "". Parse and IO
                // failures are logged and give "".
                String resstr = response.body().string();
                JSONObject checkjson = JSON.parseObject(resstr);
                return checkjson.getString("pSign");
            }
            catch (Exception ex){
                Log.e(sTag, "getPSign: " +ex.getMessage());
            }

        } catch (IOException e) {
            Log.e(sTag, "getPSign: " +e.getMessage());
        }

        return "";
    }

}

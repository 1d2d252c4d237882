package com.garviren.tencentvodplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RYVodPlayerTest {
    private static final String LICENCE = "\"licence\":{\"url\":\"http://127.0.0.1/licence\",\"key\":\"k1\"}";

    private Activity activity;
    private String docPath;
    private RYVodPlayer player;
    private ViewGroup container;

    /** Records every answer, kept alive or not. */
    private static class Answers implements UniJSCallback {
        final List<JSONObject> all = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            all.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            all.add((JSONObject) data);
        }

        JSONObject last() {
            assertFalse("no answer", all.isEmpty());
            return all.get(all.size() - 1);
        }
    }

    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, String json) {
        Answers answers = new Answers();
        method.accept(JSON.parseObject(json), answers);
        return answers.last();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCode(int code, String msg, JSONObject answer) {
        assertEquals(answer.toJSONString(), code, answer.getIntValue("code"));
        assertTrue(answer.toJSONString(), answer.getString("msg").contains(msg));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        docPath = new File(activity.getFilesDir(), "doc").getPath() + "/";
        player = new RYVodPlayer(new UniSDKInstance(activity), null, new AbsComponentData("ref"));
        View host = player.getHostView();
        activity.setContentView(host);
        container = host.findViewById(R.id.container);
        idle();
    }

    private void initPlayer() {
        JSONObject answer = call(player::init, "{" + LICENCE + ",\"docPath\":\"" + docPath
                + "\",\"cacheFolderPath\":\"cache/\",\"maxCacheSizeMB\":50}");
        assertEquals(answer.toJSONString(), Boolean.TRUE, answer.getBoolean("status"));
    }

    private int videoViews() {
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TXCloudVideoView) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void playerFromInitToDestroy() {
        initPlayer();
        assertTrue(new File(docPath, "cache").isDirectory());

        assertNotNull(call(player::getSDKVersionStr, "{}").getString("version"));
        String licence = call(player::getLicenceInfo, "{}").getString("license");
        assertTrue(licence, licence.contains("http://127.0.0.1/licence") && licence.contains("not verified"));
        JSONObject key = call(player::getEncryptedPlayKey, "{\"key\":\"abc\"}");
        assertEquals(Boolean.TRUE, key.getBoolean("status"));
        assertTrue(key.containsKey("encryptPlayKey"));

        call(player::setIsLoop, "{\"isLoop\":true}");
        assertEquals(Boolean.TRUE, call(player::getIsLoop, "{}").getBoolean("isLoop"));

        Answers events = new Answers();
        player.setVodPlayerListener(JSON.parseObject("{\"isNetStatus\":true}"), events);
        assertEquals(Boolean.TRUE, events.last().getBoolean("status"));

        JSONObject play = call(player::startVodPlay,
                "{\"url\":\"http://127.0.0.1/v.m3u8\",\"rect\":{\"x\":0,\"y\":0,\"w\":160,\"h\":90}}");
        assertCode(-5, "licence 不合法，播放失败", play);
        assertEquals(1, videoViews());
        assertEquals(Boolean.FALSE, call(player::getIsPlaying, "{}").getBoolean("isPlaying"));

        Answers snap = new Answers();
        player.snapshot(new JSONObject(), snap);
        idle();
        String path = snap.last().getString("path");
        assertTrue(path, path.startsWith("_doc/tencent/vodPlayer/snapshot/") && path.endsWith(".png"));
        File png = new File(docPath, path.substring("_doc/".length()));
        assertTrue(png.isFile() && png.length() > 0);

        assertEquals(Boolean.TRUE, call(player::stopPlay, "{\"isClear\":true}").getBoolean("status"));
        assertEquals(0, videoViews());

        player.onActivityDestroy();
        assertEquals(1, events.all.size());
    }

    @Test
    public void initRefusesMissingParameters() {
        assertCode(110, "licence参数为必填", call(player::init, "{\"docPath\":\"" + docPath + "\"}"));
        assertCode(110, "licence的url和key参数为必填",
                call(player::init, "{\"licence\":{\"url\":\"http://127.0.0.1/l\"}}"));
        assertCode(110, "启用isServerAuth设置时appId参数为必填",
                call(player::init, "{" + LICENCE + ",\"isServerAuth\":true,\"docPath\":\"" + docPath + "\"}"));
        assertCode(110, "docPath为必填项", call(player::init, "{" + LICENCE + "}"));
        assertFalse(new File(docPath).exists());
    }

    @Test
    public void serverAuthGatedMethodsAnswer110() {
        initPlayer();
        List<BiConsumer<JSONObject, UniJSCallback>> gated = List.of(player::startPlayWithParams,
                player::updatePlayerView, player::attachTRTC, player::detachTRTC, player::publishVideo,
                player::publishAudio, player::unpublishVideo, player::unpublishAudio,
                player::showFloatingWindow, player::hideFloatingWindow, player::startPictureInPicture,
                player::stopPictureInPicture, player::turnOnScreen, player::turnOffScreen,
                player::getBrightness, player::setBrightness);
        for (BiConsumer<JSONObject, UniJSCallback> method : gated) {
            assertCode(110, "请先注册sdktoken", call(method, "{\"rect\":{\"x\":0,\"y\":0,\"w\":10,\"h\":10}}"));
        }
        assertEquals(0, videoViews());
    }

    @Test
    public void preloadInitThenGatedMethods() {
        RYVodPreloadManager preload = new RYVodPreloadManager();
        preload.mUniSDKInstance = preload.mWXSDKInstance = new UniSDKInstance(activity);
        assertCode(110, "licence参数为必填", call(preload::init, "{\"isCheckPermission\":false}"));
        JSONObject init = call(preload::init, "{" + LICENCE + ",\"isCheckPermission\":false,\"docPath\":\""
                + docPath + "\",\"cacheFolderPath\":\"preload/\"}");
        assertEquals(init.toJSONString(), Boolean.TRUE, init.getBoolean("status"));
        assertTrue(new File(docPath, "preload").isDirectory());

        List<BiConsumer<JSONObject, UniJSCallback>> gated = List.of(preload::destroy,
                preload::setPreloadManagerListener, preload::removePreloadManagerListener,
                preload::startPreload, preload::startPreloadWithModel, preload::stopPreload);
        for (BiConsumer<JSONObject, UniJSCallback> method : gated) {
            assertCode(110, "内测功能", call(method,
                    "{\"url\":\"http://127.0.0.1/v.m3u8\",\"preloadSize\":1,\"taskId\":1}"));
        }
    }
}

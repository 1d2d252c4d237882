/*
 * Drives the VOD player component and its preload module under Robolectric the way the host calls
 * them. Every entry point takes a parsed JSON object and a callback, and each test checks the JSON
 * answers left in that callback. setUp gives each test a fresh activity showing the player's host
 * view, so the container starts with no video view. Most tests run initPlayer first, since the
 * other calls are only checked after a successful init. call wraps one entry point and keeps its
 * last answer, videoViews counts the video views that playback adds and removes, and idle drains
 * the main looper for answers that are posted, as snapshot's is.
 */
package com.garviren.tencentvodplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXSubtitleView;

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
import org.robolectric.shadows.ShadowActivity;

/** Drives the VOD player component and the preload module as the uni-app host calls them. */
@RunWith(RobolectricTestRunner.class)
public class RYVodPlayerTest {
    /**
     * A fragment without braces, spliced into init arguments next to other keys. Its loopback URL
     * and key never verify, so getLicenceInfo reports "not verified" and startVodPlay answers -5.
     */
    private static final String LICENCE = "\"licence\":{\"url\":\"http://127.0.0.1/licence\",\"key\":\"k1\"}";
    /**
     * Both url and rect are needed: startVodPlay with a url alone answers 110 and adds no view.
     */
    private static final String PLAY = "{\"url\":\"http://127.0.0.1/v.m3u8\",\"rect\":{\"x\":0,\"y\":0,\"w\":160,\"h\":90}}";

    private Activity activity;
    private String docPath;
    private RYVodPlayer player;
    private ViewGroup container;

    /** Records every answer, kept alive or not; kept counts the kept-alive ones. */
    private static class Answers implements UniJSCallback {
        /**
         * Both kinds of answer land here in arrival order, so last() is the newest whichever way
         * it came.
         */
        final List<JSONObject> all = new ArrayList<>();
        int kept;

        @Override
        public void invoke(Object data) {
            // Every answer must be a JSONObject; anything else fails the test with a
            // ClassCastException.
            all.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Counting these lets a test tell a kept-alive confirmation from a one-off answer.
            kept++;
            all.add((JSONObject) data);
        }

        JSONObject last() {
            // Gives a clear failure when the method never answered, instead of an index error.
            assertFalse("no answer", all.isEmpty());
            return all.get(all.size() - 1);
        }
    }

    /**
     * A fresh Answers per call means an answer left by an earlier call is never read as this
     * one's, and only the last answer is returned. Entry points fit BiConsumer because each takes
     * a JSONObject and a UniJSCallback.
     */
    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, String json) {
        Answers answers = new Answers();
        method.accept(JSON.parseObject(json), answers);
        return answers.last();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper before returning, so work a method
        // posted there has happened when the test goes on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCode(int code, String msg, JSONObject answer) {
        // The whole answer is the failure message; a missing code reads as 0 and fails unless 0
        // was expected.
        assertEquals(answer.toJSONString(), code, answer.getIntValue("code"));
        // A substring match, so a longer message still passes; a missing msg gives null and
        // throws.
        assertTrue(answer.toJSONString(), answer.getString("msg").contains(msg));
    }

    private static void assertOk(JSONObject answer) {
        // Comparing against Boolean.TRUE makes a missing status fail just as false does.
        assertEquals(answer.toJSONString(), Boolean.TRUE, answer.getBoolean("status"));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Not created here: initRefusesMissingParameters checks that refused inits leave it
        // absent, and a successful init creates its cache folder under it.
        docPath = new File(activity.getFilesDir(), "doc").getPath() + "/";
        player = new RYVodPlayer(new UniSDKInstance(activity), null, new AbsComponentData("ref"));
        View host = player.getHostView();
        activity.setContentView(host);
        container = host.findViewById(R.id.container);
        // Lets anything posted while the view was built and attached run before the test starts.
        idle();
    }

    private void initPlayer() {
        // isCheckPermission true makes init ask for storage permissions, and cacheFolderPath is
        // taken under docPath, as the first test checks.
        assertOk(call(player::init, "{" + LICENCE + ",\"docPath\":\"" + docPath
                + "\",\"cacheFolderPath\":\"cache/\",\"maxCacheSizeMB\":50,\"isCheckPermission\":true}"));
    }

    private int videoViews() {
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only video views count; the container also holds the subtitle view, so getChildCount
            // alone would not reach zero after a stop.
            n += container.getChildAt(i) instanceof TXCloudVideoView ? 1 : 0;
        }
        return n;
    }

    @Test
    public void initCreatesFoldersAndAsksStoragePermissions() {
        initPlayer();
        assertTrue(new File(docPath, "cache").isDirectory());
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Request code 100 with both storage permissions, in this order.
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void sdkInfoKeyAndDestroy() {
        initPlayer();
        assertTrue(call(player::getSDKVersionStr, "{}").getString("version").length() > 0);
        String licence = call(player::getLicenceInfo, "{}").getString("license");
        // The licence text carries its URL and says it is not verified, since the loopback licence
        // never is.
        assertTrue(licence, licence.contains("http://127.0.0.1/licence") && licence.contains("not verified"));
        JSONObject key = call(player::getEncryptedPlayKey, "{\"key\":\"abc\"}");
        assertOk(key);
        assertTrue(key.containsKey("encryptPlayKey"));
        // Playback adds a video view here, so destroy has one to remove.
        call(player::startVodPlay, PLAY);
        assertOk(call(player::destroy, "{}"));
        assertEquals(0, videoViews());
        // The page may close after destroy, with no player left.
        player.onActivityDestroy();
    }

    @Test
    public void listenerConfirmsThroughKeptAliveCallback() {
        initPlayer();
        Answers events = new Answers();
        player.setVodPlayerListener(JSON.parseObject("{\"isNetStatus\":true}"), events);
        // Registering answers at once, exactly once, through invokeAndKeepAlive.
        assertEquals(1, events.kept);
        assertOk(events.last());
        assertOk(call(player::removeVodPlayerListener, "{}"));
        // Removing the listener answers only its own callback; the old one gets nothing more.
        assertEquals(1, events.all.size());
    }

    @Test
    public void settingsAndReadBacks() {
        initPlayer();
        assertOk(call(player::setIsLoop, "{\"isLoop\":true}"));
        assertEquals(Boolean.TRUE, call(player::getIsLoop, "{}").getBoolean("isLoop"));
        assertOk(call(player::setBitrateIndex, "{\"index\":2}"));
        // The index reads back as set even with no stream loaded, while the bitrate list stays
        // empty.
        assertEquals(2, call(player::getBitrateIndex, "{}").getIntValue("index"));
        assertTrue(call(player::getSupportedBitrates, "{}").getJSONArray("bitrateList").isEmpty());

        // One object holds the key each setter reads, so the same string serves them all, and
        // every setter accepts the others' keys.
        String all = "{\"isAutoPlay\":true,\"token\":\"t\",\"enable\":true,\"value\":1,\"time\":2,\"isMirror\":true,"
                + "\"rate\":1.5,\"isMute\":true,\"volume\":50,\"mode\":1,\"rotation\":1}";
        for (BiConsumer<JSONObject, UniJSCallback> setter : List.<BiConsumer<JSONObject, UniJSCallback>>of(
                player::setIsAutoPlay, player::setToken, player::setIsEnableHWAcceleration,
                player::setAudioNormalization, player::setStartTime, player::setMirror, player::setRate,
                player::setMute, player::setAudioPlayoutVolume, player::setRenderMode, player::setRenderRotation)) {
            assertOk(call(setter, all));
        }
    }

    @Test
    public void startVodPlayAddsViewAndFailsOnLicence() {
        initPlayer();
        // The licence check fails after the view is added, so a video view is left behind, unlike
        // a start refused for a missing rect.
        assertCode(-5, "licence 不合法，播放失败", call(player::startVodPlay, PLAY));
        assertEquals(1, videoViews());
    }

    @Test
    public void stopPlayRemovesViewAndPlaybackQueriesAreEmpty() {
        initPlayer();
        call(player::startVodPlay, PLAY);
        assertOk(call(player::pause, "{}"));
        assertOk(call(player::resume, "{}"));
        // Pause, resume and seek still answer ok after the licence failure, and every read-back
        // below is false or zero since nothing plays.
        assertOk(call(player::seek, "{\"value\":3}"));
        assertEquals(Boolean.FALSE, call(player::getIsPlaying, "{}").getBoolean("isPlaying"));
        assertEquals(0f, call(player::getCurrentPlaybackTime, "{}").getFloatValue("time"), 0f);
        assertEquals(0f, call(player::getDuration, "{}").getFloatValue("duration"), 0f);
        assertEquals(0f, call(player::getPlayableDuration, "{}").getFloatValue("duration"), 0f);
        assertEquals(0, call(player::getWidth, "{}").getIntValue("width"));
        assertEquals(0, call(player::getHeight, "{}").getIntValue("height"));
        // isClear true removes the video view that startVodPlay added.
        assertOk(call(player::stopPlay, "{\"isClear\":true}"));
        assertEquals(0, videoViews());
    }

    @Test
    public void snapshotWritesPngUnderDocPath() {
        initPlayer();
        call(player::startVodPlay, PLAY);
        Answers snap = new Answers();
        // Called directly rather than through call, because the answer only arrives once idle has
        // run the posted work.
        player.snapshot(new JSONObject(), snap);
        idle();
        String path = snap.last().getString("path");
        // The answer is a "_doc/" path; stripping that prefix gives the file under docPath, so
        // "_doc/tencent/vodPlayer/snapshot/x.png" maps to docPath +
        // "tencent/vodPlayer/snapshot/x.png".
        assertTrue(path, path.startsWith("_doc/tencent/vodPlayer/snapshot/") && path.endsWith(".png"));
        File png = new File(docPath, path.substring("_doc/".length()));
        assertTrue(png.isFile() && png.length() > 0);
        // An extension it cannot write leaves no empty file behind.
        String jpg = "tencent/vodPlayer/snapshot/shot.jpg";
        // jsImage takes the path relative to docPath, the form left after "_doc/", and answers an
        // empty string for this .jpg.
        assertEquals("", RYVodPlayerDataModel.getInstance().jsImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), jpg));
        assertFalse(new File(docPath, jpg).exists());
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
            // Every method gets a rect, so none stops earlier on a missing parameter; the 110
            // comes from the server-auth check.
            assertCode(110, "请先注册sdktoken", call(method, "{\"rect\":{\"x\":0,\"y\":0,\"w\":10,\"h\":10}}"));
        }
        // None of the refused methods, startPlayWithParams included, added a video view.
        assertEquals(0, videoViews());
    }

    @Test
    public void hostViewAndActivityDestroy() {
        // The subtitle view is in the container from construction, before init.
        assertTrue(container.findViewById(R.id.subtitle_view) instanceof TXSubtitleView);
        initPlayer();
        call(player::startVodPlay, PLAY);
        // Closing the page removes the playing view just as destroy does.
        player.onActivityDestroy();
        assertEquals(0, videoViews());
    }

    private RYVodPreloadManager preload() {
        RYVodPreloadManager preload = new RYVodPreloadManager();
        // Both instance fields point at one instance bound to the test activity, since nothing
        // else sets them here.
        preload.mUniSDKInstance = preload.mWXSDKInstance = new UniSDKInstance(activity);
        return preload;
    }

    @Test
    public void preloadInitCreatesCacheFolder() {
        // Permission checking is off, and cacheFolderPath goes under docPath just as it does for
        // the player.
        assertOk(call(preload()::init, "{" + LICENCE + ",\"isCheckPermission\":false,\"docPath\":\""
                + docPath + "\",\"cacheFolderPath\":\"preload/\",\"maxCacheSizeMB\":10}"));
        assertTrue(new File(docPath, "preload").isDirectory());
    }

    @Test
    public void preloadGatedMethodsAnswer110() {
        RYVodPreloadManager preload = preload();
        // Init succeeds without the cache keys; the gate below applies even after a successful
        // init.
        assertOk(call(preload::init, "{" + LICENCE + ",\"isCheckPermission\":false,\"docPath\":\"" + docPath + "\"}"));
        List<BiConsumer<JSONObject, UniJSCallback>> gated = List.of(preload::destroy,
                preload::setPreloadManagerListener, preload::removePreloadManagerListener,
                preload::startPreload, preload::startPreloadWithModel, preload::stopPreload);
        for (BiConsumer<JSONObject, UniJSCallback> method : gated) {
            // One argument carries every key these methods read, so each answer shows the gate's
            // 110 rather than a missing parameter.
            assertCode(110, "内测功能", call(method, "{\"url\":\"http://127.0.0.1/v.m3u8\",\"preloadSize\":1,\"taskId\":1}"));
        }
    }

    @Test
    public void initRefusesMissingParameters() {
        // Each init below lacks one required part and is refused with 110: no licence, a licence
        // without key, isServerAuth without appId, then no docPath.
        assertCode(110, "licence参数为必填", call(player::init, "{\"docPath\":\"" + docPath + "\"}"));
        assertCode(110, "licence的url和key参数为必填",
                call(player::init, "{\"licence\":{\"url\":\"http://127.0.0.1/l\"}}"));
        assertCode(110, "启用isServerAuth设置时appId参数为必填",
                call(player::init, "{" + LICENCE + ",\"isServerAuth\":true,\"docPath\":\"" + docPath + "\"}"));
        assertCode(110, "docPath为必填项", call(player::init, "{" + LICENCE + "}"));
        // None of the refused inits created docPath.
        assertFalse(new File(docPath).exists());
    }

    @Test
    public void settingsRefuseMissingParameters() {
        initPlayer();
        for (BiConsumer<JSONObject, UniJSCallback> method : List.<BiConsumer<JSONObject, UniJSCallback>>of(
                player::setAudioNormalization, player::seek, player::setStartTime, player::setRate,
                player::setBitrateIndex, player::setRenderMode, player::setRenderRotation, player::getEncryptedPlayKey)) {
            // Each method names its own missing parameter; the shared ending is what is checked.
            assertCode(110, "参数为必填", call(method, "{}"));
        }
        assertCode(110, "rect和url参数为必填", call(player::startVodPlay, "{\"url\":\"http://127.0.0.1/v.m3u8\"}"));
        // A start refused for a missing rect adds no view, unlike one that fails on the licence.
        assertEquals(0, videoViews());
    }
}

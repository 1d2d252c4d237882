/*
 * Checks the DLNA module's script methods end to end against two renderers running on loopback.
 * setUp binds the module to a real ClingUpnpService binder through Robolectric. Each test calls
 * jsmethod_ methods by reflection with a Call that records answers, then waits for them while
 * draining the main looper. Searches are aimed at the renderers' SSDP ports through the
 * dlna.ssdp.target property, and cast picks one of the two found renderers by its index. tearDown
 * cleans the module, stops every renderer and clears the property, so one test leaves nothing for
 * the next.
 */
package com.dorrobex.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.example.renderer.StandInRenderer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zane.androidupnp.service.ClingUpnpService;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UZDLNAModuleTest {
    private static final String URL = "http://127.0.0.1/a.mp4";
    /**
     * Renderers started by searchBoth, keyed by name, so tests can inspect each one and tearDown
     * can stop them.
     */
    private final Map<String, StandInRenderer> tvs = new HashMap<>();
    private Application app;
    private UZDLNAModule module;

    /** One script call; keeps each answer, an error as its ret plus err.msg under "msg". */
    static class Call extends UZModuleContext {
        /**
         * Answers may arrive on other threads while await reads the list.
         */
        final List<JSONObject> answers = new CopyOnWriteArrayList<>();

        Call(String json) throws Exception {
            super(new JSONObject(json));
        }

        @Override
        public void success(JSONObject ret, boolean deleteCallback) {
            answers.add(ret);
        }

        @Override
        public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
            // The msg key is added to the error's ret object itself, so tests read one object in
            // both cases.
            try {
                answers.add(ret.put("msg", err.getString("msg")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Waits up to five seconds for the count-th answer, counting from 1, running main-looper
         * tasks every 5 ms; await(2) returns the second answer.
         */
        JSONObject await(int count) throws Exception {
            long deadline = System.currentTimeMillis() + 5000;
            while (answers.size() < count) {
                if (System.currentTimeMillis() > deadline) {
                    fail("no answer: " + answers);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return answers.get(count - 1);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As Android would: the module's bindService reaches this service's binder.
        ClingUpnpService service = Robolectric.buildService(ClingUpnpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClingUpnpService.class), service.onBind(null));
        // Unbinding then only records the connection, which the tests count through
        // getUnboundServiceConnections.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        module = new UZDLNAModule(new UZWebView(Robolectric.buildActivity(Activity.class).create().get()));
    }

    @After
    public void tearDown() {
        module.onClean();
        for (StandInRenderer tv : tvs.values()) {
            tv.stop();
        }
        System.clearProperty("dlna.ssdp.target");
    }

    private Call call(String method, String json) throws Exception {
        Call call = new Call(json);
        UZDLNAModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, call);
        return call;
    }

    private JSONObject answer(String method, String json) throws Exception {
        return call(method, json).await(1);
    }

    private Call startSearch(String target, int timeOut) throws Exception {
        // The property is set before the call, and 300 ms of looper time then lets the search's
        // posted work run.
        System.setProperty("dlna.ssdp.target", target);
        Call search = call("startSearch", "{timeOut:" + timeOut + "}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return search;
    }

    /** Two TVs found; answers the last findDevice data. */
    private JSONArray searchBoth() throws Exception {
        String target = "";
        for (String name : new String[] {"Living Room TV", "Bedroom TV"}) {
            // 600 is the duration in seconds that getPosition later reports.
            StandInRenderer tv = new StandInRenderer(name, 600);
            tv.start(0, 0);
            tvs.put(name, tv);
            target += ",127.0.0.1:" + tv.getSsdpPort();
        }
        // The second answer must be findDevice, with the found renderers in data.
        JSONObject found = startSearch(target.substring(1), 5).await(2);
        assertEquals("findDevice", found.getString("evenType"));
        return found.getJSONArray("data");
    }

    /** startDLNA {xh:1}; answers the TV it went to. */
    private StandInRenderer cast() throws Exception {
        // xh indexes the data array, so this is the renderer listed second.
        String name = searchBoth().getJSONObject(1).getString("name");
        assertTrue(answer("startDLNA", "{xh:1,url:'" + URL + "'}").getBoolean("status"));
        return tvs.get(name);
    }

    private void assertOk(String method, String json) throws Exception {
        // The answer must be exactly status true, with no other key.
        assertEquals(method, "{\"status\":true}", answer(method, json).toString());
    }

    @Test
    public void startSearchFindsBothRenderers() throws Exception {
        JSONArray data = searchBoth();
        assertEquals(2, data.length());
        List<String> names = new ArrayList<>();
        // Entries carry an xh equal to their index; the order of the names is not fixed.
        for (int xh = 0; xh < 2; xh++) {
            assertEquals(xh, data.getJSONObject(xh).getInt("xh"));
            names.add(data.getJSONObject(xh).getString("name"));
        }
        assertTrue(names.contains("Living Room TV") && names.contains("Bedroom TV"));
    }

    /** An SSDP target that no renderer answers. */
    private static String unusedTarget() throws Exception {
        // Port 0 gives a free UDP port, and closing the socket leaves nothing listening there.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        return "127.0.0.1:" + port;
    }

    @Test
    public void startSearchWithNoRendererTimesOut() throws Exception {
        Call search = startSearch(unusedTarget(), 1);
        // With timeOut 1, one second of looper time brings the timeOut event. The search then
        // leaves no device, so startDLNA fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timeOut", search.await(1).getString("evenType"));
        assertEquals("没有发现设备", answer("startDLNA", "{url:'" + URL + "'}").getString("msg"));
    }

    @Test
    public void startSearchAgainDropsTheEarlierSearch() throws Exception {
        System.setProperty("dlna.ssdp.target", unusedTarget());
        Call first = call("startSearch", "{timeOut:1}");
        Call second = call("startSearch", "{timeOut:1}");
        // The first search had not bound the service yet, so nothing was unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // After 300 ms a binding exists, so the third search unbinds exactly one connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Call third = call("startSearch", "{timeOut:3}");
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The second search's one-second timeout does not reach the third search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        // 2300 ms in, the third search's three seconds have not run out; one more second passes
        // them.
        assertTrue(third.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timeOut", third.await(1).getString("evenType"));
        // Replaced searches never answer, not even with timeOut.
        assertTrue(first.answers.isEmpty() && second.answers.isEmpty());
    }

    @Test
    public void startDLNACastsToTheChosenRenderer() throws Exception {
        // The chosen renderer gets the url and plays, while the other keeps an empty uri.
        StandInRenderer tv = cast();
        assertEquals(URL, tv.getUri());
        assertEquals("PLAYING", tv.getTransportState());
        for (StandInRenderer other : tvs.values()) {
            assertTrue(other == tv || other.getUri().isEmpty());
        }
    }

    @Test
    public void pausePlayAndStopDLNADriveTheRenderer() throws Exception {
        StandInRenderer tv = cast();
        // Each control must answer status true and move the transport state. After stopDLNA, play
        // answers the not-started message, so stopping ends the cast.
        assertOk("pause", "{}");
        assertEquals("PAUSED_PLAYBACK", tv.getTransportState());
        assertOk("play", "{}");
        assertEquals("PLAYING", tv.getTransportState());
        assertOk("stopDLNA", "{}");
        assertEquals("STOPPED", tv.getTransportState());
        assertEquals("没有开始投屏", answer("play", "{}").getString("msg"));
    }

    @Test
    public void getPositionAnswersTheRendererTimes() throws Exception {
        StandInRenderer tv = cast();
        // Pausing keeps the position fixed between the module's read and the test's, so the two
        // compare exactly.
        assertOk("pause", "{}");
        JSONObject data = answer("getPosition", "{}").getJSONObject("data");
        assertEquals(600, data.getInt("Duration"));
        assertEquals(tv.getPositionSeconds(), data.getInt("CurrentPosition"));
    }

    @Test
    public void seekVolumeAndPlayUrlChangeTheRenderer() throws Exception {
        StandInRenderer tv = cast();
        assertOk("pause", "{}");
        // process is in seconds: 90 puts the renderer at 90.
        assertOk("seek", "{process:90}");
        assertEquals(90, tv.getPositionSeconds());
        assertOk("volume", "{volume:30}");
        assertEquals(30, tv.getVolume());
        // playUrl switches the renderer to the new url and leaves it playing.
        assertOk("playUrl", "{url:'http://127.0.0.1/b.mp4'}");
        assertEquals("http://127.0.0.1/b.mp4", tv.getUri());
        assertEquals("PLAYING", tv.getTransportState());
    }

    @Test
    public void onCleanUnbindsAndForgetsTheRenderers() throws Exception {
        searchBoth();
        // onClean unbinds the one bound connection and forgets the renderers, so startDLNA finds
        // none.
        module.onClean();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("没有发现设备", answer("startDLNA", "{url:'" + URL + "'}").getString("msg"));
    }

    @Test
    public void badCallsAnswerTheirErrors() throws Exception {
        // Before any cast, every control answers the not-started message, even when given a url.
        for (String control : new String[] {"play", "pause", "stopDLNA", "getPosition", "seek", "volume", "playUrl"}) {
            assertEquals(control, "没有开始投屏", answer(control, "{url:'" + URL + "'}").getString("msg"));
        }
        searchBoth();
        // With two renderers, xh 2 is out of range. A missing url, or an empty one for playUrl,
        // answers url is null. Seeking to 601, past the 600-second duration, answers status false
        // with no msg.
        assertEquals("xh no find", answer("startDLNA", "{xh:2,url:'" + URL + "'}").getString("msg"));
        assertEquals("url is null", answer("startDLNA", "{xh:0}").getString("msg"));
        assertTrue(answer("startDLNA", "{xh:0,url:'" + URL + "'}").getBoolean("status"));
        assertEquals("url is null", answer("playUrl", "{url:''}").getString("msg"));
        assertEquals("{\"status\":false}", answer("seek", "{process:601}").toString());
    }
}

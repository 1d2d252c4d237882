/*
 * Runs a script of plug-in calls inside a Robolectric Android environment and prints every answer,
 * callback and error. run builds one activity and wires the player component and preload manager
 * to a page instance, the DLNA module to a bound UPnP service, and the UTS app hook to the
 * application. It then executes each script line in turn: a line either lets time pass, or is
 * dispatched by reflection and followed by draining the main looper. The page-close calls run only
 * after the last line.
 */
package com.example.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorrobex.dlna.UZDLNAModule;
import com.garviren.tencentvodplayer.RYVodPlayer;
import com.garviren.tencentvodplayer.RYVodPreloadManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zane.androidupnp.service.ClingUpnpService;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import kotlin.Unit;
import uts.sdk.modules.XFM3u8CacheServerUTS.AppHookProxy;
import uts.sdk.modules.XFM3u8CacheServerUTS.AppHookProxyByJs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does what uni-app, the UTS runtime and the APICloud engine do for these
 * plug-ins, under Robolectric, and runs a script of calls (`Target.method {json}` or `wait N` a
 * line) given by -Dscript=FILE, printing every answer, event and fireEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Kotlin compiles a file's top-level functions into static methods of a class named after the
     * file, so the UTS functions are looked up in this class and invoked with no receiver.
     */
    private static final String UTS_MODULE = "uts.sdk.modules.XFM3u8CacheServerUTS.IndexKt";

    /**
     * JUnitCore runs the class so RobolectricTestRunner sets up Android before run. The exit
     * status is 0 only when run succeeded, so an exception that escapes run, such as an unreadable
     * script file or malformed JSON arguments, ends the process with 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(f -> System.out.println("host failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private RYVodPlayer player;
    private RYVodPreloadManager preload;
    private UZDLNAModule dlna;

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume, so its content view exists
        // when the player's host view is added to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        // The UTS runtime's app start.
        UTSAndroid.setAppContext(app);
        new AppHookProxy().onCreate(app);
        // uni-app: the page instance, the component in the page, the module.
        UniSDKInstance instance = new UniSDKInstance(activity) {
            // Every event the component fires on this page instance is printed with its type; ref
            // is ignored.
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                print("RYVodPlayer.fireEvent " + type, data);
            }
        };
        player = new RYVodPlayer(instance, null, new AbsComponentData("vodPlayer"));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(player.getHostView());
        preload = new RYVodPreloadManager();
        preload.mUniSDKInstance = instance;
        preload.mWXSDKInstance = instance;
        // APICloud: the module of the page, and Android's binding of the service it binds.
        dlna = new UZDLNAModule(new UZWebView(activity));
        // setupService creates the service. Registering its binder for that component name makes
        // the module's bindService connect to this very instance.
        ClingUpnpService service = Robolectric.setupService(ClingUpnpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClingUpnpService.class),
                service.onBind(new Intent(app, ClingUpnpService.class)));
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        // Each line is trimmed, and blank lines and lines starting with # are skipped. Every other
        // line is echoed with > before it runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The argument is in seconds and may be fractional: wait 0.5 lets half a second pass.
            if (line.startsWith("wait ")) {
                waitSeconds(Double.parseDouble(line.substring(5).trim()));
                continue;
            }
            // The text before the first space is the call and the rest is a JSON object. For
            // example, RYVodPlayer.play {"url":"x"} gives the call RYVodPlayer.play with one key,
            // and a line with no space sends an empty object. Parsing happens outside the try, so
            // malformed JSON stops the whole script.
            int space = line.indexOf(' ');
            String call = space < 0 ? line : line.substring(0, space);
            JSONObject params = space < 0 ? new JSONObject() : JSON.parseObject(line.substring(space + 1));
            try {
                dispatch(call, params);
            } catch (Exception e) {
                // Reflection wraps the method's own exception in InvocationTargetException, so its
                // cause is printed instead; the script then goes on with the next line.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println(call + " threw " + cause);
            }
            // Runs what the call posted to the main looper, so callbacks delivered there print
            // before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The hosts' end of the page.
        player.onActivityDestroy();
        // onClean is not accessible from this package, so it is called reflectively, after the
        // player's destroy.
        Method onClean = UZDLNAModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        onClean.invoke(dlna);
        System.out.println("host: page closed");
    }

    /**
     * RYVodPlayer.play splits into the target RYVodPlayer and the method play. A call with no dot
     * makes substring throw, which run prints as a failed call. Player and preload methods must be
     * public and take (JSONObject, UniJSCallback), and both callback kinds print alike.
     */
    private void dispatch(String call, JSONObject params) throws Exception {
        String target = call.substring(0, call.indexOf('.'));
        String method = call.substring(call.indexOf('.') + 1);
        switch (target) {
            case "RYVodPlayer":
            case "RYVodPreloadManager":
                Object component = target.equals("RYVodPlayer") ? player : preload;
                component.getClass().getMethod(method, JSONObject.class, UniJSCallback.class)
                        .invoke(component, params, new UniJSCallback() {
                            @Override
                            public void invoke(Object data) {
                                print(call, data);
                            }

                            @Override
                            public void invokeAndKeepAlive(Object data) {
                                print(call, data);
                            }
                        });
                break;
            case "UZDLNAModule":
                // The params are turned into org.json through their JSON text.
                UZDLNAModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                        .invoke(dlna, new UZModuleContext(new org.json.JSONObject(params.toJSONString())) {
                            @Override
                            public void success(org.json.JSONObject ret, boolean deleteCallback) {
                                System.out.println(call + " -> " + ret);
                            }

                            @Override
                            public void error(org.json.JSONObject ret, org.json.JSONObject err, boolean deleteCallback) {
                                System.out.println(call + " -> " + ret + " err " + err);
                            }
                        });
                break;
            // Any method name other than onCreateByJs gets ByJs appended, so
            // XFM3u8CacheServerUTS.start calls startByJs.
            case "XFM3u8CacheServerUTS":
                if (method.equals("onCreateByJs")) {
                    new AppHookProxyByJs().onCreateByJs(app);
                    System.out.println(call + " -> done");
                    break;
                }
                callUts(call, method + "ByJs", params);
                break;
            default:
                throw new IllegalArgumentException("no such target: " + target);
        }
    }

    /** Converts a script object into the function's options object, as the UTS runtime does. */
    private void callUts(String call, String function, JSONObject params) throws Exception {
        // When several methods share the name, the last one scanned wins.
        Method entry = null;
        for (Method m : Class.forName(UTS_MODULE).getMethods()) {
            if (m.getName().equals(function)) {
                entry = m;
            }
        }
        if (entry == null) {
            throw new IllegalArgumentException("no such function: " + function);
        }
        // The first parameter's type needs a no-argument constructor. Its one-argument setters are
        // matched to script keys by dropping set and lowercasing the next letter, so
        // setThreadCount fills threadCount. The count check leaves out the two-argument set(key,
        // value).
        Object options = entry.getParameterTypes()[0].getDeclaredConstructor().newInstance();
        for (Method setter : options.getClass().getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                continue;
            }
            String name = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
            Class<?> type = setter.getParameterTypes()[0];
            // Every UTSCallback setter gets a printing callback, whether or not the script names
            // it. Other properties are set only when their key is present, so absent ones keep
            // their defaults. A callback with one argument prints that argument alone; one with
            // more prints the array.
            if (type == UTSCallback.class) {
                setter.invoke(options, new UTSCallback() {
                    @Override
                    public Object invoke(Object... args) {
                        print(call + " " + name, args.length == 1 ? args[0] : args);
                        return Unit.INSTANCE;
                    }
                });
            } else if (params.containsKey(name)) {
                setter.invoke(options, toUts(params.get(name)));
            }
        }
        entry.invoke(null, options);
    }

    /**
     * Nested objects become UTSJSONObject, recursively; arrays and strings pass through unchanged,
     * array elements included. A BigDecimal with no fractional part becomes an Int and any other
     * becomes a Double, so 30.0 gives 30 and 1.5 gives 1.5. A Long becomes an Int through
     * intValue, which keeps its low 32 bits.
     */
    private static Object toUts(Object value) {
        if (value instanceof JSONObject) {
            UTSJSONObject object = new UTSJSONObject();
            ((JSONObject) value).forEach((k, v) -> object.set(k, toUts(v)));
            return object;
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            return number.stripTrailingZeros().scale() <= 0 ? (Object) number.intValue() : (Object) number.doubleValue();
        }
        if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        return value;
    }

    private static void print(String call, Object data) {
        // A UTSJSONObject is shown as its map so fastjson prints its entries.
        Object shown = data instanceof UTSJSONObject ? ((UTSJSONObject) data).toMap() : data;
        System.out.println(call + " -> " + JSON.toJSONString(shown));
    }

    /** Lets real time pass while the main looper runs what falls due. */
    private static void waitSeconds(double seconds) throws InterruptedException {
        // Advances the looper's clock by the real time elapsed since the previous step, about
        // every 20 ms, so delayed messages fall due in step with background threads. wait 1.5 ends
        // once 1500 ms have passed. Zero or a negative value still makes one zero-length idle.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now >= end) {
                break;
            }
            Thread.sleep(20);
        }
    }
}

// Stand-in for the APICloud engine (not served by any registry): the base of a script-callable
// module; the engine calls jsmethod_NAME(UZModuleContext) and onClean() when the page closes.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getContext();
    }

    public void runOnUiThreadDelay(Runnable action, long delayMillis) {
        mMainHandler.postDelayed(action, delayMillis);
    }

    protected void onClean() {
    }
}

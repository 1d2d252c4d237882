// Stand-in for the Tencent player SDK (not served by any registry): the preload manager. Preloading
// needs a valid licence and none is ever valid here (see TXLiveBase), so every task gets a new id
// and then fails: onError reaches its listener on the main thread.
package com.tencent.rtmp.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.TXPlayInfoParams;

import java.util.concurrent.atomic.AtomicInteger;

public class TXVodPreloadManager {
    /** The code startVodPlay gives for an invalid licence. */
    private static final int LICENCE_INVALID = -5;

    private static TXVodPreloadManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mLastTaskId = new AtomicInteger();

    public static synchronized TXVodPreloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TXVodPreloadManager();
        }
        return sInstance;
    }

    public int startPreload(String url, float preloadSizeMB, long preferredResolution,
                            ITXVodFilePreloadListener listener) {
        return fail(url, listener);
    }

    public int startPreload(TXPlayInfoParams params, float preloadSizeMB, long preferredResolution,
                            ITXVodFilePreloadListener listener) {
        return fail(params.getUrl(), listener);
    }

    /** Every task has already failed, so there is nothing to stop. */
    public void stopPreload(int taskId) {
    }

    private int fail(String url, ITXVodFilePreloadListener listener) {
        int taskId = mLastTaskId.incrementAndGet();
        if (listener != null) {
            mMainHandler.post(() -> listener.onError(taskId, url, LICENCE_INVALID, "licence invalid, preload failed"));
        }
        return taskId;
    }
}

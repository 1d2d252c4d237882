// Stand-in for the APICloud engine (not served by any registry): the page a module belongs to.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

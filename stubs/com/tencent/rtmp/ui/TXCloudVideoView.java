// Stand-in for the Tencent player SDK (not served by any registry): the view a player renders
// into. Nothing renders here, so it stays empty.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    /**
     * This is the only constructor, so unlike the SDK's view, which also takes a Context and
     * AttributeSet, this one cannot be inflated from a layout.
     */
    public TXCloudVideoView(Context context) {
        super(context);
    }
}

// Stand-in for the Tencent player SDK (not served by any registry): the view a player draws
// subtitles into, inflatable from a layout. Nothing plays here, so it stays empty.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TXSubtitleView extends View {
    public TXSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

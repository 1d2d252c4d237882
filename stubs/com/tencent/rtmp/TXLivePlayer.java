// Stand-in for the Tencent player SDK (not served by any registry): only the snapshot listener the
// VOD player delivers to.
package com.tencent.rtmp;

import android.graphics.Bitmap;

public class TXLivePlayer {
    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }
}

// Stand-in for the Tencent player SDK (not served by any registry): one audio, video or subtitle
// track of a stream.
package com.tencent.rtmp;

public class TXTrackInfo {
    public int trackType;
    public int trackIndex;
    public String name;
    public boolean isSelected;
    public boolean isExclusive;
    public boolean isInternal;
}

// Stand-in for the Tencent player SDK (not served by any registry): one bitrate of a stream.
package com.tencent.rtmp;

public class TXBitrateItem {
    public int index;
    public int width;
    public int height;
    public int bitrate;
}

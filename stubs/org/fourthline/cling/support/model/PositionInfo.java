// A small working replacement for Cling's AV support model (org.fourthline.cling, not served by
// any registry): the TrackDuration and RelTime of an AVTransport GetPositionInfo answer.
package org.fourthline.cling.support.model;

/**
 * Holds only the duration and relative time, while Cling's class also carries the track number,
 * URI, metadata and absolute time.
 */
public class PositionInfo {
    private final String trackDuration;
    private final String relTime;

    public PositionInfo(String trackDuration, String relTime) {
        this.trackDuration = trackDuration;
        this.relTime = relTime;
    }

    /** "H:MM:SS" (maybe with a fraction) in whole seconds; 0 when the device gives no time. */
    public long getTrackDurationSeconds() {
        long seconds = 0;
        try {
            for (String field : trackDuration.split("\\.")[0].split(":")) {
                seconds = seconds * 60 + Long.parseLong(field.trim());
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return seconds;
    }

    /** As the device wrote it, "H:MM:SS". */
    public String getRelTime() {
        return relTime;
    }
}

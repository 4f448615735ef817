// Stand-in for the outside video player's play-list entry (the player library is not published).
// Written from its callers (FileOpener, FileOpener2): plain public fields, nothing else.
package com.inshot.inplayer.bean;

public class VideoPlayListBean {
    /** Absolute path of the video. */
    public String a;
    /** Duration in ms, 0 when unknown. */
    public long b;
    /** Title shown by the player. */
    public String c;
    /** Start position in ms. */
    public long f;
}

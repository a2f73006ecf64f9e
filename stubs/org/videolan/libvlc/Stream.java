// Stand-in for LibVLC (org.videolan.libvlc): the host's hooks, holding what only a decoder could know
// about the stream being played. The host (the start or a test) sets them; the stand-in only reads them.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.IMedia;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Stream {
    /** Length in ms; -1 when unknown (live). EndReached comes only when it is above 0. */
    public static volatile long length = -1;
    /** When set while a player is playing, that player raises EncounteredError carrying this line. */
    public static volatile String errorLine = null;
    /** While true, time and the picture and audio counters stop; the state stays Playing. */
    public static volatile boolean timeStopped = false;

    /** While true, no picture is decoded or shown (data still arrives, audio goes on). */
    public static volatile boolean videoStopped = false;
    /** While true, no audio is decoded or played (data still arrives, pictures go on). */
    public static volatile boolean audioStopped = false;

    static final List<IMedia.Track> tracks = new CopyOnWriteArrayList<>();

    private Stream() {}

    /** type: 0 audio, 1 video, 2 text (subtitles). */
    public static void addTrack(int type, int id, String name, String language) {
        tracks.add(new IMedia.Track(type, id, name, language));
    }

    public static void reset() {
        length = -1;
        errorLine = null;
        timeStopped = false;
        videoStopped = false;
        audioStopped = false;
        tracks.clear();
    }
}

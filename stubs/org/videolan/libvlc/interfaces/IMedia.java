// Stand-in for LibVLC (org.videolan.libvlc): a media's events, statistics and tracks.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    /**
     * Only four event types are defined in this stub, whereas LibVLC's media events also include
     * DurationChanged and StateChanged.
     */
    class Event {
        public static final int MetaChanged = 0;
        public static final int SubItemAdded = 1;
        public static final int ParsedChanged = 3;
        public static final int SubItemTreeAdded = 6;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    interface EventListener {
        void onEvent(Event event);
    }

    /** Counters that the player moves while it plays. */
    class Stats {
        public int readBytes;
        public float inputBitrate;
        public int decodedVideo;
        public int decodedAudio;
        public int displayedPictures;
        public int lostPictures;
        public int playedAbuffers;
    }

    /** type: 0 audio, 1 video, 2 text. */
    class Track implements ITrack {
        public final int type;
        public final int id;
        public final String name;
        public final String language;

        public Track(int type, int id, String name, String language) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.language = language;
        }
    }
}

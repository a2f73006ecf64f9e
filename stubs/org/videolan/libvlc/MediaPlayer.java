// Stand-in for LibVLC (org.videolan.libvlc): the player. It decodes nothing: it walks the states VLC
// walks, moves time with the Android clock, counts its statistics up while time moves, and takes what
// only a decoder could know (length, tracks, errors, a stalled stream) from Stream. Events reach the
// listener on the main thread, as VLC's do.
package org.videolan.libvlc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 256;
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int PausableChanged = 270;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        public final int type;
        private final float buffering;
        /** The error line of an EncounteredError, as the host gave it. */
        private final String error;

        Event(int type, float buffering, String error) {
            this.type = type;
            this.buffering = buffering;
            this.error = error;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The video output: draws one plain frame onto the surface it was given once the player plays. */
    public class VideoOutput {
        private Surface surface;
        private boolean attached;

        public void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder) {
            synchronized (MediaPlayer.this) {
                this.surface = surface;
            }
        }

        public void attachViews() {
            synchronized (MediaPlayer.this) {
                attached = true;
                drawFrame();
            }
        }

        public void detachViews() {
            synchronized (MediaPlayer.this) {
                attached = false;
                surface = null;
            }
        }

        public boolean areViewsAttached() {
            synchronized (MediaPlayer.this) {
                return attached;
            }
        }
    }

    private static final long TICK_MS = 250;
    private static final int FRAME_COLOR = Color.GRAY;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private final Runnable tick = this::tick;
    private volatile EventListener listener;
    private volatile boolean released;
    private Media media;
    private int state;
    private long time;
    private long lastTickMs;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private int spuTrack = -1;
    /** The volume it plays at, 0 silent; no getter, as nothing in the app reads it (a test may look). */
    private volatile int volume = 100;

    public MediaPlayer(LibVLC libVlc) {}

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        halt();
        state = 0;
        time = 0;
        this.media = media;
        post(new Event(Event.MediaChanged, 0, null));
    }

    public synchronized Media getMedia() {
        return media;
    }

    public synchronized void play() {
        if (media == null || released || state == Event.Playing) return;
        if (state != Event.Paused) {
            if (state == Event.EndReached || state == Event.EncounteredError) time = 0;
            videoTrack = firstTrack(1);
            audioTrack = firstTrack(0);
            spuTrack = -1;
            post(new Event(Event.Opening, 0, null));
            mainHandler.post(media::markParsed);
            // A single Buffering event at 100 stands for VLC's rising series, and this stub never
            // posts LengthChanged, Vout, ESAdded, SeekableChanged or PausableChanged, which VLC
            // sends as the media opens.
            post(new Event(Event.Buffering, 100f, null));
        }
        state = Event.Playing;
        lastTickMs = SystemClock.uptimeMillis();
        mainHandler.postDelayed(tick, TICK_MS);
        post(new Event(Event.Playing, 0, null));
        drawFrame();
    }

    public synchronized void pause() {
        if (state != Event.Playing) return;
        advance();
        halt();
        state = Event.Paused;
        post(new Event(Event.Paused, 0, null));
    }

    public synchronized void stop() {
        if (state == 0 || state == Event.Stopped) return;
        halt();
        state = Event.Stopped;
        time = 0;
        videoTrack = -1;
        audioTrack = -1;
        spuTrack = -1;
        post(new Event(Event.Stopped, 0, null));
    }

    public synchronized void release() {
        halt();
        released = true;
        state = 0;
    }

    public boolean isReleased() {
        return released;
    }

    public synchronized boolean isPlaying() {
        return state == Event.Playing;
    }

    /** The type of the last state event (Opening … EncounteredError), 0 before the first. */
    public synchronized int getPlayerState() {
        // libVLC's getPlayerState answers with its own player-state codes, not event types, so
        // comparisons with Event constants hold only in this stub.
        return state;
    }

    public synchronized long getTime() {
        return time;
    }

    public synchronized void setTime(long time) {
        advance();
        // VLC seeks asynchronously and reports TimeChanged; here time jumps at once with no event.
        this.time = time;
    }

    public long getLength() {
        return Stream.length;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Audio delay, chapter and slave calls are ignored, so an added slave never shows among the
     * tracks.
     */
    public void setAudioDelay(long delay) {}

    public void setChapter(int chapter) {}

    public void addSlave(int type, String uri, boolean select) {}

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
        // Ignores the layout and flags; frames reach only a surface given through setVideoSurface,
        // whereas VLC builds its views inside the layout.
        vout.attachViews();
    }

    public void detachViews() {
        vout.detachViews();
    }

    public VideoOutput getVLCVout() {
        return vout;
    }

    public synchronized int getVideoTrack() {
        return videoTrack;
    }

    public synchronized boolean setVideoTrack(int id) {
        if (id != -1 && !hasTrack(1, id)) return false;
        videoTrack = id;
        return true;
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public synchronized boolean setAudioTrack(int id) {
        if (id != -1 && !hasTrack(0, id)) return false;
        audioTrack = id;
        return true;
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized boolean setSpuTrack(int id) {
        if (id != -1 && !hasTrack(2, id)) return false;
        spuTrack = id;
        return true;
    }

    public TrackDescription[] getAudioTracks() {
        return descriptions(0);
    }

    public TrackDescription[] getSpuTracks() {
        return descriptions(2);
    }

    /** Every TICK_MS while playing: moves time, counts the statistics, raises the host's error, ends a stream of known length. */
    private synchronized void tick() {
        if (state != Event.Playing) return;
        String errorLine = Stream.errorLine;
        if (errorLine != null) {
            Stream.errorLine = null;
            halt();
            state = Event.EncounteredError;
            post(new Event(Event.EncounteredError, 0, errorLine));
            return;
        }
        boolean moved = advance();
        long length = Stream.length;
        if (length > 0 && time >= length) {
            time = length;
            halt();
            state = Event.EndReached;
            post(new Event(Event.EndReached, 0, null));
            return;
        }
        if (moved) {
            // These events carry no new time or position as VLC's do, so a listener must read
            // getTime.
            post(new Event(Event.TimeChanged, 0, null));
            post(new Event(Event.PositionChanged, 0, null));
        }
        mainHandler.postDelayed(tick, TICK_MS);
    }

    /** Adds the clock's time since the last look, unless the host stopped it; true if time moved. */
    private boolean advance() {
        if (state != Event.Playing) return false;
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastTickMs;
        lastTickMs = now;
        if (Stream.timeStopped || elapsed <= 0) return false;
        time += elapsed;
        if (media != null) {
            IMedia.Stats stats = media.getStats();
            // Each counter rises by one per tick that moves time, not by the bytes, frames or
            // buffers VLC counts.
            stats.readBytes++;
            if (!Stream.videoStopped) {
                stats.decodedVideo++;
                stats.displayedPictures++;
            }
            if (!Stream.audioStopped) {
                stats.decodedAudio++;
                stats.playedAbuffers++;
            }
        }
        return true;
    }

    private void halt() {
        mainHandler.removeCallbacks(tick);
    }

    private void drawFrame() {
        Surface surface = vout.surface;
        if (!vout.attached || surface == null || !surface.isValid() || state != Event.Playing) return;
        // A hardware canvas: under Robolectric's native graphics only it reaches the buffer.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(FRAME_COLOR);
        surface.unlockCanvasAndPost(canvas);
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            EventListener l = listener;
            if (l != null && !released) l.onEvent(event);
        });
    }

    private static int firstTrack(int type) {
        for (IMedia.Track track : Stream.tracks) {
            if (track.type == type) return track.id;
        }
        return -1;
    }

    private static boolean hasTrack(int type, int id) {
        for (IMedia.Track track : Stream.tracks) {
            if (track.type == type && track.id == id) return true;
        }
        return false;
    }

    private static TrackDescription[] descriptions(int type) {
        List<TrackDescription> list = new ArrayList<>();
        for (IMedia.Track track : Stream.tracks) {
            if (track.type == type) list.add(new TrackDescription(track.id, track.name));
        }
        // VLC's lists also hold a Disable entry with id -1; these hold only the host's tracks of
        // the type.
        return list.toArray(new TrackDescription[0]);
    }
}

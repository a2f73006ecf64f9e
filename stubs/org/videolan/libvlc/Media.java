// Stand-in for LibVLC (org.videolan.libvlc): a media item; its tracks are the ones the host set in Stream.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import org.videolan.libvlc.interfaces.IMedia;

public class Media {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IMedia.Stats stats = new IMedia.Stats();
    private volatile IMedia.EventListener listener;
    private volatile boolean parsed;
    private volatile boolean released;

    public Media(LibVLC libVlc, Uri uri) {}

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {}

    public void clearSlaves() {}

    public void setEventListener(IMedia.EventListener listener) {
        this.listener = listener;
    }

    public boolean isParsed() {
        return parsed;
    }

    public boolean parseAsync() {
        mainHandler.post(this::markParsed);
        return true;
    }

    /** Marks the media parsed and tells its listener, once. Run on the main thread. */
    void markParsed() {
        if (parsed || released) return;
        parsed = true;
        IMedia.EventListener l = listener;
        if (l != null) l.onEvent(new IMedia.Event(IMedia.Event.ParsedChanged));
    }

    public IMedia.Stats getStats() {
        return stats;
    }

    public IMedia.Track[] getTracks() {
        if (!parsed) return new IMedia.Track[0];
        return Stream.tracks.toArray(new IMedia.Track[0]);
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}

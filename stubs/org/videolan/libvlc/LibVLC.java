// Stand-in for LibVLC (org.videolan.libvlc): the library instance that players and media are made from.
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    public LibVLC(Context context) {}

    public LibVLC(Context context, List<String> options) {}

    public void setUserAgent(String name, String http) {}

    public void release() {}
}

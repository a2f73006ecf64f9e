// Stand-in for LibVLC (org.videolan.libvlc): a track of a media.
package org.videolan.libvlc.interfaces;

public interface ITrack {}

// Stand-in for vlcj's MediaPlayerEventAdapter (as repackaged in WaterMedia): the events the
// stand-in player fires, each a no-op by default.
package me.lib720.caprica.vlcj.player.base;

import me.lib720.caprica.vlcj.media.MediaRef;
import me.lib720.caprica.vlcj.media.TrackType;

public class MediaPlayerEventAdapter {
    public void opening(MediaPlayer mediaPlayer) { }
    public void buffering(MediaPlayer mediaPlayer, float newCache) { }
    public void playing(MediaPlayer mediaPlayer) { }
    public void paused(MediaPlayer mediaPlayer) { }
    public void stopped(MediaPlayer mediaPlayer) { }
    public void error(MediaPlayer mediaPlayer) { }
    public void finished(MediaPlayer mediaPlayer) { }
    public void mediaChanged(MediaPlayer mediaPlayer, MediaRef media) { }
    public void corked(MediaPlayer mediaPlayer, boolean corked) { }
    public void elementaryStreamAdded(MediaPlayer mediaPlayer, TrackType type, int id) { }
}

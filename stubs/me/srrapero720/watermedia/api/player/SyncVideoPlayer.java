// Stand-in for WaterMedia's SyncVideoPlayer. It decodes nothing: it remembers the link and VLC
// options it was started with, keeps a clock through start / start paused / pause / play / seek /
// stop, reports the clip length the host sets (clipLengthMs) as its duration, fires the vlcj
// events on its MediaPlayer, and gives a GL texture of one plain colour (from the link) while it
// plays. A link whose scheme is not http, https or file breaks it (error event).
package me.srrapero720.watermedia.api.player;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.lib720.caprica.vlcj.player.base.MediaPlayer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class SyncVideoPlayer {
    /** The length every clip reports, set by the host (0: unknown, never finishes). */
    public static volatile long clipLengthMs = 180_000L;
    /** Every live (not released) player, so a run can list them. */
    public static final List<SyncVideoPlayer> ALL = new CopyOnWriteArrayList<>();

    public final class Raw {
        public MediaPlayer mediaPlayer() { return mediaPlayer; }
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Raw raw = new Raw();
    private String url = "";
    private String[] options = new String[0];
    private boolean started, playing, broken, released, ended;
    private long baseMs, sinceNs;
    private int volume = 100, texture = -1;

    public SyncVideoPlayer(Object client) { ALL.add(this); }

    public Raw raw() { return raw; }

    public void start(String url, String[] vlcArgs) { open(url, vlcArgs, false); }
    public void startPaused(String url, String[] vlcArgs) { open(url, vlcArgs, true); }

    private void open(String url, String[] vlcArgs, boolean paused) {
        this.url = url;
        this.options = vlcArgs.clone();
        started = true; ended = false; baseMs = 0;
        mediaPlayer.fire(l -> l.opening(mediaPlayer));
        String scheme = url.contains(":") ? url.substring(0, url.indexOf(':')).toLowerCase() : "";
        if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("file")) {
            broken = true;
            mediaPlayer.fire(l -> l.error(mediaPlayer));
            return;
        }
        broken = false;
        if (paused) { playing = false; mediaPlayer.fire(l -> l.paused(mediaPlayer)); }
        else play();
    }

    public void play() {
        if (!started || broken || playing) return;
        sinceNs = System.nanoTime();
        playing = true;
        mediaPlayer.fire(l -> l.playing(mediaPlayer));
    }

    public void pause() {
        if (!playing) return;
        baseMs = getTime();
        playing = false;
        mediaPlayer.fire(l -> l.paused(mediaPlayer));
    }

    public void stop() {
        if (!started) return;
        started = false; playing = false; baseMs = 0;
        mediaPlayer.fire(l -> l.stopped(mediaPlayer));
    }

    public void seekTo(long ms) {
        baseMs = Math.max(0, ms);
        sinceNs = System.nanoTime();
        ended = false;
    }

    public long getTime() {
        long t = baseMs + (playing ? (System.nanoTime() - sinceNs) / 1_000_000L : 0L);
        long len = clipLengthMs;
        if (playing && len > 0 && t >= len) {
            baseMs = len; playing = false; started = false; ended = true;
            mediaPlayer.fire(l -> l.finished(mediaPlayer));
            return len;
        }
        return t;
    }

    public long getDuration() { return started || ended ? clipLengthMs : 0L; }
    public boolean isSafeUse() { return !released; }
    public boolean isBroken() { return broken; }
    /**
     * Always false in this stub; WaterMedia reports loading and buffering from the player's state.
     */
    public boolean isLoading() { return false; }
    public boolean isBuffering() { return false; }
    public boolean isPlaying() { getTime(); return playing; }
    public boolean isPaused() { return started && !broken && !playing; }
    public boolean isReady() { return started && !broken; }
    public boolean isSeekAble() { return started && !broken; }
    /**
     * A fixed 1280x720 while started, unlike WaterMedia, which gives the decoded video's own size.
     */
    public int getWidth() { return started ? 1280 : 0; }
    public int getHeight() { return started ? 720 : 0; }
    public void setVolume(int v) { volume = v; }
    public int getVolume() { return volume; }
    public String getUrl() { return url; }
    public String[] getOptions() { return options.clone(); }

    /** A 1x1 texture of the link's colour; made on the render thread on first use. */
    public int getGlTexture() {
        if (texture < 0) {
            int c = url.hashCode() | 0x404040;
            ByteBuffer px = BufferUtils.createByteBuffer(4);
            px.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) 255).flip();
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        }
        return texture;
    }

    public void release() {
        released = true; playing = false; started = false;
        if (texture > 0) GL11.glDeleteTextures(texture);
        texture = -1;
        ALL.remove(this);
    }
}

// Stand-in for vlcj's MediaPlayer (as repackaged in WaterMedia): its listeners, submit() and the
// media's slave list. Submitted tasks run at once; added slaves are kept so a run can read them.
package me.lib720.caprica.vlcj.player.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.lib720.caprica.vlcj.media.MediaSlavePriority;
import me.lib720.caprica.vlcj.media.MediaSlaveType;

public class MediaPlayer {
    private final List<MediaPlayerEventAdapter> listeners = new CopyOnWriteArrayList<>();
    private final List<String> slaves = new CopyOnWriteArrayList<>();

    public final class Events {
        public void addMediaPlayerEventListener(MediaPlayerEventAdapter l) { listeners.add(l); }
    }
    public final class Slaves {
        public boolean add(MediaSlaveType type, MediaSlavePriority priority, String uri) {
            if (uri == null || uri.isEmpty()) return false;
            slaves.add(type + ":" + uri);
            return true;
        }
    }
    public final class Media {
        public Slaves slaves() { return new Slaves(); }
    }

    public Events events() { return new Events(); }
    public Media media() { return new Media(); }
    /**
     * Runs the task on the caller's thread; vlcj runs it later on its own thread.
     */
    public void submit(Runnable r) { r.run(); }

    public List<String> slaveList() { return slaves; }
    public void fire(Consumer<MediaPlayerEventAdapter> event) { for (MediaPlayerEventAdapter l : listeners) event.accept(l); }
}

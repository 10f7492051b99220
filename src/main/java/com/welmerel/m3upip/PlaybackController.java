/*
 * Holds one shared playlist, current index, mode and play/preparing flags, and routes every
 * transport action through them. setPlaylist, next, previous and onTrackCompleted change the
 * index, notify listeners, then ask the driver to play that index. The driver reports back through
 * reportPlayState and reportPreparing, which fan out to listeners. Shuffle draws positions from a
 * bag holding a random permutation of the playlist, refilled when empty.
 */
package com.welmerel.m3upip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Central playback state for the whole app, so shuffle / repeat / prev / next /
 * play-pause behave the same no matter where the user triggers them from.
 *
 * The actual media playback is done by a {@link PlaybackDriver}, set only while
 * one exists. The controller keeps tracking the playlist (mode / index / item /
 * play state) regardless, and transport actions are a no-op without a driver.
 */
public final class PlaybackController {

    /** Performs the actual playback commands. */
    public interface PlaybackDriver {
        void playIndex(int index);
        void play();
        void pause();
    }

    public interface Listener {
        void onTrackChanged(M3uItem item, int index);
        void onPlayStateChanged(boolean playing);
        void onPreparingChanged(boolean preparing);
        void onModeChanged(Mode mode);
    }

    public enum Mode { SEQUENTIAL, SHUFFLE, REPEAT_ONE }

    private static final PlaybackController INSTANCE = new PlaybackController();

    public static PlaybackController get() { return INSTANCE; }

    /**
     * A private copy; the shuffle bag holds positions into it and must be rebuilt whenever its
     * contents change.
     */
    private final List<M3uItem> playlist = new ArrayList<M3uItem>();
    private final List<Integer> shuffleBag = new ArrayList<Integer>();
    private final Random random = new Random();
    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * -1 means nothing selected; getCurrentItem returns null for any index outside the playlist.
     */
    private int currentIndex = -1;
    private String playlistKey;
    private boolean playing = false;
    private boolean preparing = false;
    private Mode mode = Mode.SEQUENTIAL;
    private PlaybackDriver driver;

    private PlaybackController() {}

    public void setPlaylistKey(String key) { this.playlistKey = key; }
    public String getPlaylistKey() { return playlistKey; }

    /** Replaces the playlist and plays it from {@code index} if a driver is set. */
    public void setPlaylist(List<M3uItem> items, int index) {
        // The items are copied and the index is not range-checked. Listeners hear of the change
        // before the driver starts playing.
        playlist.clear();
        playlist.addAll(items);
        rebuildShuffleBag();
        currentIndex = index;
        notifyTrackChanged();
        if (driver != null) driver.playIndex(currentIndex);
    }

    public List<M3uItem> getPlaylist() { return playlist; }
    public int getCurrentIndex() { return currentIndex; }
    public M3uItem getCurrentItem() {
        if (currentIndex < 0 || currentIndex >= playlist.size()) return null;
        return playlist.get(currentIndex);
    }

    public Mode getMode() { return mode; }

    public void setMode(Mode m) {
        this.mode = m;
        // Entering SHUFFLE starts a fresh permutation. Listeners are notified even when the mode
        // is unchanged.
        if (mode == Mode.SHUFFLE) rebuildShuffleBag();
        for (Listener l : listeners) l.onModeChanged(mode);
    }

    /** Cycles SEQUENTIAL -> SHUFFLE -> REPEAT_ONE -> SEQUENTIAL. */
    public void cycleMode() {
        Mode[] all = Mode.values();
        // Steps through the enum order with wraparound: REPEAT_ONE has ordinal 2, and (2 + 1) % 3
        // = 0 gives SEQUENTIAL.
        setMode(all[(mode.ordinal() + 1) % all.length]);
    }

    public boolean isPlaying() { return playing; }

    /** Reported back from the active player so UIs can reflect play/pause state. */
    public void reportPlayState(boolean isPlaying) {
        this.playing = isPlaying;
        for (Listener l : listeners) l.onPlayStateChanged(playing);
    }

    public void reportPreparing(boolean isPreparing) {
        this.preparing = isPreparing;
        for (Listener l : listeners) l.onPreparingChanged(preparing);
    }

    public void setDriver(PlaybackDriver d) { this.driver = d; }
    public boolean hasDriver() { return driver != null; }

    public void addListener(Listener l) {
        // A new listener gets the current preparing, playing and mode state at once so it starts
        // in sync. The current track is not replayed, and adding the same listener twice does
        // nothing.
        if (!listeners.contains(l)) {
            listeners.add(l);
            l.onPreparingChanged(preparing);
            l.onPlayStateChanged(playing);
            l.onModeChanged(mode);
        }
    }

    public void removeListener(Listener l) { listeners.remove(l); }

    public void togglePlayPause() {
        if (driver == null) return;
        // Decides from the state last reported by the player, not by querying the driver.
        if (playing) driver.pause(); else driver.play();
    }

    /** Called when the current item finished naturally. */
    public void onTrackCompleted() {
        if (mode == Mode.REPEAT_ONE) {
            // The index is unchanged, so the same item restarts without a track-changed event.
            if (driver != null) driver.playIndex(currentIndex);
        } else {
            next();
        }
    }

    public void next() {
        if (playlist.isEmpty()) return;
        // Sequential order wraps: with 5 items, index 4 goes to 0, and from -1 playback starts at
        // 0.
        if (mode == Mode.SHUFFLE) currentIndex = nextShuffleIndex();
        else currentIndex = (currentIndex + 1) % playlist.size();
        notifyTrackChanged();
        if (driver != null) driver.playIndex(currentIndex);
    }

    public void previous() {
        if (playlist.isEmpty()) return;
        // Shuffle keeps no history, so previous also draws from the bag. Otherwise it wraps
        // backwards, 0 going to 4 with 5 items.
        if (mode == Mode.SHUFFLE) currentIndex = nextShuffleIndex();
        else currentIndex = (currentIndex - 1 + playlist.size()) % playlist.size();
        notifyTrackChanged();
        if (driver != null) driver.playIndex(currentIndex);
    }

    private void rebuildShuffleBag() {
        shuffleBag.clear();
        for (int i = 0; i < playlist.size(); i++) shuffleBag.add(i);
        Collections.shuffle(shuffleBag, random);
    }

    private int nextShuffleIndex() {
        if (shuffleBag.isEmpty()) rebuildShuffleBag();
        // The bag is still empty only for an empty playlist, where the index is left as is.
        if (shuffleBag.isEmpty()) return currentIndex;
        // Takes from the end of the bag. If that is the current item and more remain, it is
        // dropped for this round: with bag [3, 0, 2] and current 2, 2 is discarded and 0 returned.
        int next = shuffleBag.remove(shuffleBag.size() - 1);
        if (next == currentIndex && !shuffleBag.isEmpty()) next = shuffleBag.remove(shuffleBag.size() - 1);
        return next;
    }

    private void notifyTrackChanged() {
        M3uItem item = getCurrentItem();
        for (Listener l : listeners) l.onTrackChanged(item, currentIndex);
    }
}

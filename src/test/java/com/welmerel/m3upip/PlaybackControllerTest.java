/*
 * Checks PlaybackController's ordering and notification rules with plain JUnit. Recorder serves as
 * the driver that receives play requests and, once registered, as the listener that receives state
 * changes, so one log shows the order of both. reset and detach bracket every test because the
 * controller is one shared instance: they restore mode, play state and the preparing flag, attach
 * the recorder and remove it again.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlaybackControllerTest {

    /** Records what the controller asks of a driver and tells a listener. */
    static final class Recorder implements PlaybackController.Listener, PlaybackController.PlaybackDriver {
        /**
         * Driver calls and listener events are added here in the order they happen.
         */
        final List<String> log = new ArrayList<>();
        @Override public void onTrackChanged(M3uItem item, int index) { log.add("track " + index); }
        @Override public void onPlayStateChanged(boolean playing) { log.add("playing " + playing); }
        @Override public void onPreparingChanged(boolean preparing) { log.add("preparing " + preparing); }
        @Override public void onModeChanged(PlaybackController.Mode mode) { log.add("mode " + mode); }
        @Override public void playIndex(int index) { log.add("play " + index); }
        @Override public void play() { log.add("play"); }
        @Override public void pause() { log.add("pause"); }
    }

    private final PlaybackController pc = PlaybackController.get();
    private final Recorder rec = new Recorder();

    private static List<M3uItem> items(int n) {
        List<M3uItem> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(new M3uItem("t" + i, "http://s/" + i, null, null, 1));
        return l;
    }

    @Before
    public void reset() {
        pc.setMode(PlaybackController.Mode.SEQUENTIAL);
        pc.reportPlayState(false);
        pc.reportPreparing(false);
        pc.setDriver(rec);
    }

    @After
    public void detach() {
        pc.setDriver(null);
        pc.removeListener(rec);
    }

    @Test
    public void sequentialWrapsBothWaysAndRepeatOneReplays() {
        // Starting at 2 plays index 2, next wraps to 0 and previous wraps back to 2. An index of
        // -1 is passed to the driver unchanged, and next from it plays 0.
        pc.setPlaylist(items(3), 2);
        pc.next();
        pc.previous();
        pc.setPlaylist(items(3), -1);
        pc.next();
        assertEquals(List.of("play 2", "play 0", "play 2", "play -1", "play 0"), rec.log);
        // Adding the listener replays the current state. The log is cleared so that only the
        // events that follow are checked.
        pc.addListener(rec);
        rec.log.clear();
        pc.setMode(PlaybackController.Mode.REPEAT_ONE);
        // In REPEAT_ONE a completed track is replayed with play 0 and no track change. In
        // SEQUENTIAL the controller moves on and announces track 1 before asking the driver to
        // play it.
        pc.onTrackCompleted();
        pc.setMode(PlaybackController.Mode.SEQUENTIAL);
        pc.onTrackCompleted();
        assertEquals(List.of("mode REPEAT_ONE", "play 0", "mode SEQUENTIAL", "track 1", "play 1"), rec.log);
    }

    @Test
    public void shuffleBagPlaysEachOncePerRoundAndNeverTheCurrentTwice() {
        pc.setPlaylist(items(5), 0);
        pc.setMode(PlaybackController.Mode.SHUFFLE);
        Set<Integer> round = new HashSet<>();
        // Starting at 0 with five items, four steps must reach each of the other four indices
        // once.
        for (int i = 0; i < 4; i++) {
            pc.next();
            round.add(pc.getCurrentIndex());
        }
        assertEquals(4, round.size());
        Set<Integer> seen = new HashSet<>();
        int last = pc.getCurrentIndex();
        // Alternating next and previous 200 times must never land on the current index again, and
        // must visit all five indices.
        for (int i = 0; i < 200; i++) {
            if (i % 2 == 0) pc.next(); else pc.previous();
            assertNotEquals(last, pc.getCurrentIndex());
            last = pc.getCurrentIndex();
            seen.add(last);
        }
        assertEquals(5, seen.size());
    }

    @Test
    public void newListenerIsBroughtInSyncAndTransportNeedsADriver() {
        pc.setPlaylist(items(2), 0);
        // State is set before the listener exists, so addListener has something to replay.
        pc.reportPreparing(true);
        pc.reportPlayState(true);
        pc.setMode(PlaybackController.Mode.REPEAT_ONE);
        rec.log.clear();
        pc.addListener(rec);
        // Adding the same listener twice must replay the state only once.
        pc.addListener(rec);
        assertEquals(List.of("preparing true", "playing true", "mode REPEAT_ONE"), rec.log);

        rec.log.clear();
        // Toggling only asks the driver, and the play state changes when the driver reports it.
        // That is why the second toggle asks for play.
        pc.togglePlayPause();
        pc.reportPlayState(false);
        pc.togglePlayPause();
        assertEquals(List.of("pause", "playing false", "play"), rec.log);

        // Without a driver, toggling records nothing, and next still moves to track 1 without a
        // play request.
        pc.setDriver(null);
        rec.log.clear();
        pc.togglePlayPause();
        pc.next();
        assertEquals(List.of("track 1"), rec.log);
        assertTrue(!pc.hasDriver());
    }
}

package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationServiceTest {

    /**
     * The controller is one process-wide instance, so setup resets its mode and playlist instead
     * of relying on a new object per test.
     */
    private final PlaybackController pc = PlaybackController.get();
    private final Context ctx = Support.app();
    private ServiceController<MediaNotificationService> service;

    @Before
    public void playDeviceAudio() {
        // Every prepared media reports a 60000 ms duration with no preparation delay, and that is
        // the value audioDuration returns later.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<M3uItem> songs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            songs.add(new M3uItem("song " + i, "content://media/external/audio/media/" + i, null, "artist", 60));
        }
        pc.setMode(PlaybackController.Mode.SEQUENTIAL);
        pc.setPlaylistKey(LocalMusic.KEY);
        // Setting the playlist starts index 0, and the service created next is expected to be
        // playing it after Support.idleFor(50). The assertion below checks this before any test
        // body runs.
        pc.setPlaylist(songs, 0);
        service = Robolectric.buildService(MediaNotificationService.class).create();
        Support.idleFor(50);
        assertTrue(pc.isPlaying());
    }

    @After
    public void stop() {
        service.destroy();
    }

    /**
     * Delivers the given number of headset-hook key intents back to back, so they all fall inside
     * one counting window.
     */
    private static void press(MediaSession.Callback keys, int times) {
        for (int i = 0; i < times; i++) keys.onMediaButtonEvent(Support.key(KeyEvent.KEYCODE_HEADSETHOOK));
    }

    @Test
    public void headsetClicksAreCountedWithinTheWindow() throws Exception {
        MediaSession.Callback keys = Support.sessionCallback(service.get());
        // One click toggles play/pause once the window has closed, so playback stops and the index
        // stays 0.
        press(keys, 1);
        Support.idleFor(450);
        assertFalse(pc.isPlaying());
        assertEquals(0, pc.getCurrentIndex());
        // Two clicks skip forward from 0 to 1, and three clicks then go back from 1 to 0.
        press(keys, 2);
        Support.idleFor(450);
        assertEquals(1, pc.getCurrentIndex());
        press(keys, 3);
        Support.idleFor(450);
        assertEquals(0, pc.getCurrentIndex());

        // Each press restarts the window; releases and repeats are not presses.
        press(keys, 1);
        // The first press waits 300, which is still inside the window.
        Support.idleFor(300);
        // An ACTION_UP and an ACTION_DOWN with repeat count 1 must not count, so only two presses
        // remain.
        keys.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        keys.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 1)));
        press(keys, 1);
        Support.idleFor(300);
        // The second press at 300 restarted the window, so 300 later nothing has fired yet. After
        // 150 more, 450 after that press, the two clicks resolve as next and the index goes from 0
        // to 1. The window therefore lasts longer than 300 and at most 450 after the last press.
        assertEquals(0, pc.getCurrentIndex());
        Support.idleFor(150);
        assertEquals(1, pc.getCurrentIndex());
    }

    @Test
    public void focusLossAndBecomingNoisyPause() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // The service's focus listener is taken from the last focus request recorded on the shadow
        // AudioManager.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback and the next gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(pc.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(pc.isPlaying());
        // A permanent loss also pauses, but a later gain must leave playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(pc.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(pc.isPlaying());

        pc.togglePlayPause();
        assertTrue(pc.isPlaying());
        // The broadcast is sent twice: the second one arrives while playback is already paused and
        // must keep it paused.
        for (int i = 0; i < 2; i++) {
            ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            Support.idleFor(10);
            assertFalse(pc.isPlaying());
        }
    }

    @Test
    public void closeReleasesEverythingAndBroadcastsOnce() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fifth action of notification 43 is expected to be the close action, which the test
        // checks by its Arabic label.
        Notification.Action close = shadowOf(nm).getNotification(43).actions[4];
        assertEquals("إغلاق", close.title.toString());
        // The close intent is fired twice to check that repeated closes still send only one
        // ACTION_PLAYBACK_CLOSED broadcast.
        close.actionIntent.send();
        Support.idleFor(10);
        close.actionIntent.send();
        Support.idleFor(10);
        // After closing, playback is stopped, the driver is detached, the notification is
        // cancelled and no audio duration is reported.
        assertFalse(pc.isPlaying());
        assertFalse(pc.hasDriver());
        assertNull(shadowOf(nm).getNotification(43));
        assertEquals(0, MediaNotificationService.audioDuration());
        int closed = 0;
        for (Intent i : shadowOf(Support.app()).getBroadcastIntents()) {
            if (MediaNotificationService.ACTION_PLAYBACK_CLOSED.equals(i.getAction())) closed++;
        }
        assertEquals(1, closed);
    }

    @Test
    public void videoItemAfterAudioIsLeftToThePlayerScreen() {
        // The 60000 comes from the media info provider set in setup.
        assertEquals(60000, MediaNotificationService.audioDuration());
        // A single http .mp4 item replaces the playlist, and the service is expected to drop its
        // audio state.
        pc.setPlaylist(List.of(new M3uItem("clip", "http://127.0.0.1:9/clip.mp4", null, null, -1)), 0);
        Support.idleFor(50);
        assertEquals(0, MediaNotificationService.audioDuration());
        assertFalse(MediaNotificationService.audioActive());
    }
}

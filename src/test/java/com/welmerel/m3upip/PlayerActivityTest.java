/*
 * Drives PlayerActivity through a playlist holding a video and a relay-served song. It checks that
 * the activity becomes the controller's driver for the video, follows the controller when it moves
 * to the audio item, and finishes when the playback-closed broadcast arrives. The steps depend on
 * one another: the video is prepared before pause is clicked, and the mode is reset to sequential
 * before completion so the next index is 1.
 */
package com.welmerel.m3upip;

import static com.welmerel.m3upip.Support.click;
import static com.welmerel.m3upip.Support.find;
import static com.welmerel.m3upip.Support.first;
import static com.welmerel.m3upip.Support.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void drivesVideoFollowsAudioAndClosesOnBroadcast() throws Exception {
        PlaybackController pc = PlaybackController.get();
        pc.setMode(PlaybackController.Mode.SEQUENTIAL);
        // The first item, with duration -1, is the video the activity plays. The second is a relay
        // URL that the test expects the audio service to take over.
        M3uItem news = new M3uItem("قناة الأخبار", "http://127.0.0.1:9/live.mp4", null, "أخبار", -1);
        M3uItem song = new M3uItem("أغنية", "http://127.0.0.1:8080/stream?url=https%3A%2F%2Fyoutu.be%2Fabc",
                null, "موسيقى", 200);
        pc.setPlaylistKey("/sdcard/list.m3u");
        pc.setPlaylist(Arrays.asList(news, song), 0);

        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The activity must be declared single-top in the manifest.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, a.getPackageManager()
                .getActivityInfo(new ComponentName(a, PlayerActivity.class), 0).launchMode);
        View root = a.getWindow().getDecorView();
        ShadowVideoView video = shadowOf(first(root, VideoView.class));
        assertTrue(pc.hasDriver());
        assertEquals(news.streamUrl, video.getVideoURIString());
        assertTrue(texts(root).containsAll(Arrays.asList("قناة الأخبار", "أخبار")));
        // The progress bar stays visible until the video reports it is prepared.
        assertEquals(View.VISIBLE, first(root, ProgressBar.class).getVisibility());

        video.getOnPreparedListener().onPrepared(null);
        assertTrue(pc.isPlaying());
        assertEquals(View.GONE, first(root, ProgressBar.class).getVisibility());
        // Buttons are found by their Arabic labels. Pausing must reach both the controller and the
        // video view.
        click(root, "إيقاف مؤقت");
        assertFalse(pc.isPlaying());
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // The mode button cycles from sequential to shuffle and relabels itself.
        click(root, "بالترتيب");
        assertEquals(PlaybackController.Mode.SHUFFLE, pc.getMode());
        assertNotNull(find(root, "عشوائي"));
        // The mode goes back to sequential so that completion moves from 0 to 1, not to a shuffled
        // index.
        pc.setMode(PlaybackController.Mode.SEQUENTIAL);
        click(root, "إضافة إلى المفضلة");
        // The favourite is stored under the current playlist key.
        assertTrue(FavoritesStore.isFavorite(a, "/sdcard/list.m3u", news.streamUrl));

        // The video ends: the controller moves on to the song, which the audio service plays.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(1, pc.getCurrentIndex());
        assertTrue(texts(root).contains("أغنية"));
        // For the audio item the seek bar is shown and the favourite button stays.
        assertEquals(View.VISIBLE, first(root, SeekBar.class).getVisibility());
        assertNotNull(find(root, "إضافة إلى المفضلة"));
        // Reports made straight to the controller must update the progress bar and the play
        // button.
        pc.reportPreparing(true);
        assertEquals(View.VISIBLE, first(root, ProgressBar.class).getVisibility());
        pc.reportPlayState(true);
        assertNotNull(find(root, "إيقاف مؤقت"));

        // The broadcast is delivered only after the main looper idles, and it must make the
        // activity finish.
        a.sendBroadcast(new Intent(MediaNotificationService.ACTION_PLAYBACK_CLOSED).setPackage(a.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}

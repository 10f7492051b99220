package com.welmerel.m3upip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Foreground service that shows the playback controls in the notification
 * shade and in Android's media session, so hardware media keys and lock-screen
 * controls work. Audio-only items are played through this service's own
 * MediaPlayer.
 */
public class MediaNotificationService extends Service implements PlaybackController.Listener, PlaybackController.PlaybackDriver {

    public static final String ACTION_PLAY_PAUSE = "com.welmerel.m3upip.NOTIF_PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.welmerel.m3upip.NOTIF_NEXT";
    public static final String ACTION_PREV = "com.welmerel.m3upip.NOTIF_PREV";
    public static final String ACTION_STOP = "com.welmerel.m3upip.NOTIF_STOP";
    public static final String ACTION_PLAYBACK_CLOSED = "com.welmerel.m3upip.PLAYBACK_CLOSED";
    /** Toggles the current item in/out of the Favorites collection. */
    public static final String ACTION_FAV = "com.welmerel.m3upip.NOTIF_FAV";
    /** Downloads the current YouTube track. */
    public static final String ACTION_DOWNLOAD = "com.welmerel.m3upip.NOTIF_DOWNLOAD";

    /**
     * The same id is used for startForeground, notify and cancel, so there is only ever one
     * notification.
     */
    private static final int NOTIFICATION_ID = 43;
    private static final String CHANNEL_ID = "media_playback";
    /**
     * Artwork width and height in pixels, used for both the placeholder and the loaded image.
     */
    private static final int ART_SIZE_PX = 256;

    // Live service handle so the player UI can read audio-only playback state.
    private static volatile MediaNotificationService instance;
    public static boolean audioActive() {
        MediaNotificationService s = instance;
        // Unlike audioPosition() and audioDuration(), this also requires the driver role. Seek and
        // duration are therefore offered only while this service is the one playing.
        return s != null && s.isAudioDriver && s.audioPlayer != null && s.audioPrepared;
    }
    public static int audioPosition() {
        MediaNotificationService s = instance;
        if (s != null && s.audioPlayer != null && s.audioPrepared) {
            // Any exception from a player in a bad state reads as position 0.
            try { return s.audioPlayer.getCurrentPosition(); } catch (Exception ignored) {}
        }
        return 0;
    }
    /** Playable buffer of the live audio track as a 0-100 percentage - the
     *  larger of the active CachingRelay session's coverage and the player's
     *  own buffering estimate. Use {@link #audioDuration} to convert it to
     *  time: bufferedMs = durationMs * percent / 100. */
    public static int audioBufferPercent() {
        MediaNotificationService s = instance;
        if (s == null) return 0;
        int p = s.audioBufferPercent;
        CachingRelay.Session relay = s.relaySession;
        // Takes the larger of the two sources. A relay that has already cached ahead shows more
        // buffer than the player reports, and without a relay only the player's value counts.
        if (relay != null) p = Math.max(p, relay.coveredPercent());
        return p;
    }
    public static int audioDuration() {
        MediaNotificationService s = instance;
        if (s != null && s.audioPlayer != null && s.audioPrepared) {
            // Clamped because MediaPlayer reports -1 when no duration is known, as with live
            // streams.
            try { return Math.max(0, s.audioPlayer.getDuration()); } catch (Exception ignored) {}
        }
        return 0;
    }
    /** Seeks the audio-only player and keeps the MediaSession playback state in
     *  sync, so the system seek bar (notification + lock screen) follows. When
     *  the relay cache is complete, playback is instead restarted at
     *  {@code ms} from the cached file. */
    public static void audioSeekTo(int ms) {
        MediaNotificationService s = instance;
        try {
            CachingRelay.Session relay = s != null ? s.relaySession : null;
            // A complete relay cache makes playback restart through playIndex() instead of an
            // in-place seek. The target and paused state are handed over through pendingSeekMs and
            // pendingPaused.
            if (relay != null && relay.isComplete()
                    && s.audioPlayer != null && s.audioPrepared) {
                s.pendingSeekMs = ms;
                // The paused state is captured before playIndex() runs, because playIndex() copies
                // pendingPaused into startWhenPrepared and then clears it. A paused track
                // therefore stays paused after the restart.
                s.pendingPaused = !PlaybackController.get().isPlaying();
                s.playIndex(PlaybackController.get().getCurrentIndex());
            } else if (s != null && s.audioPlayer != null && s.audioPrepared) {
                s.audioPlayer.seekTo(ms);
                s.updateSessionState();
            }
        } catch (Exception ignored) {}
    }
    private NotificationManager notificationManager;
    private MediaSession mediaSession;
    private AudioManager audioManager;
    private MediaPlayer audioPlayer;
    private Bitmap currentArt;
    private String currentArtUrl;
    private boolean pausedByFocusLoss = false;

    // Set while the current track streams through a CachingRelay endpoint
    // instead of straight from its source URL.
    private volatile CachingRelay.Session relaySession;

    // Headset button clicks within MULTI_CLICK_WINDOW_MS are counted:
    // 1 click = play/pause, 2 = next, 3 or more = previous.
    private static final long MULTI_CLICK_WINDOW_MS = 400L;
    private final Handler clickHandler = new Handler(Looper.getMainLooper());
    private int hookClicks = 0;
    private final Runnable hookRunnable = new Runnable() {
        // Runs on the main looper, 400 ms after the last counted press.
        @Override public void run() {
            // The count is read and zeroed before acting, so presses that arrive while the action
            // runs start a new count.
            int n = hookClicks;
            hookClicks = 0;
            PlaybackController pc = PlaybackController.get();
            if (n == 1) pc.togglePlayPause();
            else if (n == 2) pc.next();
            else if (n >= 3) pc.previous();
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int focusChange) {
            PlaybackController pc = PlaybackController.get();
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (pc.isPlaying()) {
                        // Only a transient loss marks the pause as ours. A permanent loss pauses
                        // without that mark, so a later GAIN won't resume it.
                        pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                        pc.togglePlayPause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only a pause this listener caused and only if still paused. If the
                    // user paused meanwhile, their choice is kept. The mark is cleared on every
                    // GAIN either way.
                    if (pausedByFocusLoss && !pc.isPlaying()) pc.togglePlayPause();
                    pausedByFocusLoss = false;
                    break;
            }
        }
    };

    // Headphones/BT disconnecting mid-playback pauses playback.
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        // Only pauses; nothing resumes when the headset is plugged back in.
        @Override public void onReceive(Context context, Intent intent) {
            if (PlaybackController.get().isPlaying()) PlaybackController.get().togglePlayPause();
        }
    };

    private boolean closed = false;

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            handleAction(intent.getAction());
        }
    };

    // -------- audio-only playback engine state --------
    private volatile boolean audioPrepared = false;
    /**
     * Defaults to true, so a track starts playing on prepare unless paused first.
     */
    private volatile boolean startWhenPrepared = true;
    private volatile int audioBufferPercent = 0;
    private boolean isAudioDriver = false;
    // Seek target and paused state carried over when audioSeekTo() restarts
    // playback from the completed relay cache.
    private volatile int pendingSeekMs = 0;
    private volatile boolean pendingPaused = false;
    // Failures in a row, so a playlist of unplayable items isn't skipped
    // through endlessly. Reset the moment anything reaches onPrepared.
    private int consecutiveAudioErrors = 0;

    /** Asks the system for audio focus. */
    private void requestAudioFocus() {
        try {
            if (audioManager != null)
                audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ignored) { }
    }

    /** Registers a MediaSession so hardware keys / lock screen controls reach us. */
    private void setupMediaSession() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaSession = new MediaSession(this, "ZexTube");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the first ACTION_DOWN of a press is counted. The matching ACTION_UP and key
                // repeats are consumed by returning true, so a held key or its release can't add
                // extra clicks.
                if (ke == null || ke.getAction() != KeyEvent.ACTION_DOWN || ke.getRepeatCount() > 0)
                    return true;
                PlaybackController pc = PlaybackController.get();
                switch (ke.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:  // wired-headset button
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Each press restarts the 400 ms window, so the count fires 400 ms after
                        // the last press. For example, presses at 0 and 300 ms run hookRunnable at
                        // 700 ms with n = 2.
                        hookClicks++;
                        clickHandler.removeCallbacks(hookRunnable);
                        clickHandler.postDelayed(hookRunnable, MULTI_CLICK_WINDOW_MS);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        closePlayback();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        pc.next();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        pc.previous();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!pc.isPlaying()) pc.togglePlayPause();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (pc.isPlaying()) pc.togglePlayPause();
                        return true;
                    default:
                        // Other keys fall through to the default handling.
                        return super.onMediaButtonEvent(mediaButtonIntent);
                }
            }
            @Override public void onPlay() { if (!PlaybackController.get().isPlaying()) PlaybackController.get().togglePlayPause(); }
            @Override public void onPause() { if (PlaybackController.get().isPlaying()) PlaybackController.get().togglePlayPause(); }
            @Override public void onSkipToNext() { PlaybackController.get().next(); }
            @Override public void onSkipToPrevious() { PlaybackController.get().previous(); }
            @Override public void onStop() { closePlayback(); }
            @Override public void onSeekTo(long posMs) {
                audioSeekTo((int) posMs);
            }
            @Override public void onCustomAction(String action, Bundle extras) {
                if (ACTION_FAV.equals(action)) toggleFavoriteFromNotification();
                else if (ACTION_DOWNLOAD.equals(action)) downloadFromNotification();
            }
        });
        // The session is activated before the first state/metadata push.
        mediaSession.setActive(true);
        updateSessionState();
    }

    // -------- favorite + download helpers (used by the notification actions) --------

    /** True if the currently-loaded item is already in the Favorites collection. */
    private boolean currentIsFavorite() {
        PlaybackController pc = PlaybackController.get();
        M3uItem cur = pc.getCurrentItem();
        String key = pc.getPlaylistKey();
        // A missing item or playlist key counts as not a favorite.
        return cur != null && key != null && FavoritesStore.isFavorite(this, key, cur.streamUrl);
    }

    /** Pushes play/pause state, the position and the favorite / download
     *  custom actions to the MediaSession in one update. */
    private void pushPlaybackState() {
        // Once closed, nothing is pushed to a released session.
        if (mediaSession == null || closed) return;
        try {
            boolean playing = PlaybackController.get().isPlaying();
            long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_STOP;
            boolean seekable = audioActive();
            // Seek is advertised only while this service's player is prepared.
            if (seekable) actions |= PlaybackState.ACTION_SEEK_TO;
            PlaybackState.Builder b = new PlaybackState.Builder()
                    .setActions(actions)
                    .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            seekable ? audioPosition() : PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f);
            // Lets the system progress bar draw the buffered part behind the
            // playback position.
            if (seekable) b.setBufferedPosition(
                    (long) audioDuration() * audioBufferPercent() / 100);
            int fav = currentIsFavorite() ? R.drawable.ic_heart : R.drawable.ic_heart_outline;
            b.addCustomAction(new PlaybackState.CustomAction.Builder(ACTION_FAV, "\u0627\u0644\u0645\u0641\u0636\u0644\u0629", fav).build());
            if (currentIsSong()) {
                b.addCustomAction(new PlaybackState.CustomAction.Builder(ACTION_DOWNLOAD, "\u062a\u0646\u0632\u064a\u0644", R.drawable.ic_download).build());
            }
            mediaSession.setPlaybackState(b.build());
        } catch (Exception ignored) { }
    }

    /** True when the current item comes from YouTube - the only kind that
     *  gets a Download action. */
    private boolean currentIsSong() {
        M3uItem cur = PlaybackController.get().getCurrentItem();
        return cur != null && cur.isYouTubeSource();
    }

    private void downloadFromNotification() {
        M3uItem cur = PlaybackController.get().getCurrentItem();
        if (cur != null && cur.isYouTubeSource()) AudioDownloader.download(this, cur);
    }

    private void toggleFavoriteFromNotification() {
        PlaybackController pc = PlaybackController.get();
        M3uItem cur = pc.getCurrentItem();
        String key = pc.getPlaylistKey();
        // Without an item or playlist key there is nothing to store, so only a message is shown.
        if (cur == null || key == null) {
            Toast.makeText(this, "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0625\u0636\u0627\u0641\u0629 \u0647\u0630\u0627 \u0627\u0644\u0639\u0646\u0635\u0631 \u0644\u0644\u0645\u0641\u0636\u0644\u0629", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean added = FavoritesStore.toggleFavorite(this, key, cur.streamUrl);
        // Repaint both the MediaSession's heart action and the notification's.
        pushPlaybackState();
        refreshNotification();
        Toast.makeText(this,
                added ? "\u0623\u064f\u0636\u064a\u0641 \u0625\u0644\u0649 \u0627\u0644\u0645\u0641\u0636\u0644\u0629" : "\u0623\u064f\u0632\u064a\u0644 \u0645\u0646 \u0627\u0644\u0645\u0641\u0636\u0644\u0629",
                Toast.LENGTH_SHORT).show();
    }

    /** Syncs title/state to the MediaSession (drives lock screen + hardware keys). */
    private void updateSessionState() {
        if (mediaSession == null || closed) return;
        PlaybackController pc = PlaybackController.get();
        M3uItem cur = pc.getCurrentItem();
        pushPlaybackState();
        try {
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, cur != null ? cur.title : "ZEX TUBE");
            if (cur != null && cur.group != null)
                mb.putString(MediaMetadata.METADATA_KEY_ARTIST, cur.group);
            // The duration is only known once the audio player is prepared.
            if (audioActive())
                mb.putLong(MediaMetadata.METADATA_KEY_DURATION, audioDuration());
            mediaSession.setMetadata(mb.build());
        } catch (Exception ignored) { }
    }

    // ===================== lifecycle =====================

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannelIfNeeded();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREV);
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_FAV);
        filter.addAction(ACTION_DOWNLOAD);
        // On API 33+ the receiver is registered as not exported, so only broadcasts addressed to
        // this package, as the PendingIntents below are, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(actionReceiver, filter);

        setupMediaSession();

        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        requestAudioFocus();

        PlaybackController.get().addListener(this);
        // Art is loaded before the first notification is built so it already carries a large icon
        // or placeholder.
        loadArtForItem(PlaybackController.get().getCurrentItem());
        startForeground(NOTIFICATION_ID, buildNotification());

        // If the current track is already audio-only, take the driver role
        // and start playing it right away.
        adoptDriverForCurrentTrackIfNeeded(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) handleAction(intent.getAction());
        // Not restarted by the system after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance created before this one's
        // destroy is not wiped out.
        if (instance == this) instance = null;
        closed = true;
        try { unregisterReceiver(actionReceiver); } catch (Exception ignored) { }
        try { unregisterReceiver(noisyReceiver); } catch (Exception ignored) { }
        releaseSession();
        PlaybackController.get().removeListener(this);
        // Drop the audio driver so it can never treat a dead service as alive.
        if (isAudioDriver) {
            // Detaching also lets the controller see that no driver is attached.
            PlaybackController.get().setDriver(null);
            isAudioDriver = false;
        }
        releaseAudioPlayer();
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
    }

    /** If the current item is audio-only, claim the driver role (and, when
     *  {@code explicitPlay} is true, start playing it); otherwise give up the
     *  role and release this service's MediaPlayer. */
    private void adoptDriverForCurrentTrackIfNeeded(boolean explicitPlay) {
        M3uItem cur = PlaybackController.get().getCurrentItem();
        // Becomes the driver and reports preparing before playIndex(), so the UI shows loading
        // until onPrepared.
        if (cur != null && cur.isAudioOnly()) {
            isAudioDriver = true;
            PlaybackController.get().setDriver(this);
            PlaybackController.get().reportPreparing(true);
            if (explicitPlay) playIndex(PlaybackController.get().getCurrentIndex());
        } else if (isAudioDriver) {
            isAudioDriver = false;
            releaseAudioPlayer();
        }
    }

    private void releaseSession() {
        clickHandler.removeCallbacks(hookRunnable);
        // Focus is abandoned here too, so focus changes after close never toggle playback.
        try { if (audioManager != null) audioManager.abandonAudioFocus(focusListener); } catch (Exception ignored) { }
        if (mediaSession != null) {
            try { mediaSession.setActive(false); mediaSession.release(); } catch (Exception ignored) { }
            mediaSession = null;
        }
    }

    private void handleAction(String action) {
        if (ACTION_PREV.equals(action)) PlaybackController.get().previous();
        else if (ACTION_PLAY_PAUSE.equals(action)) PlaybackController.get().togglePlayPause();
        else if (ACTION_NEXT.equals(action)) PlaybackController.get().next();
        else if (ACTION_STOP.equals(action)) closePlayback();
        else if (ACTION_FAV.equals(action)) toggleFavoriteFromNotification();
        else if (ACTION_DOWNLOAD.equals(action)) downloadFromNotification();
    }

    /**
     * Stops playback, releases this service's MediaPlayer and media session,
     * removes the notification and broadcasts ACTION_PLAYBACK_CLOSED so the
     * rest of the app can close too.
     */
    private void closePlayback() {
        // Set first so the calls below can't re-enter. refreshNotification(), pushPlaybackState()
        // and updateSessionState() all return early once closed is true. A STOP arriving again,
        // for example from the delete intent, also does nothing.
        if (closed) return;
        closed = true;

        // Pause through the active driver first.
        PlaybackController pc = PlaybackController.get();
        if (pc.isPlaying()) {
            // Pauses only through an attached driver. Without one there is nothing to pause, so
            // the toggle is skipped.
            try { if (pc.hasDriver()) pc.togglePlayPause(); } catch (Exception ignored) { }
        }
        // Release this service's own MediaPlayer before the driver is detached.
        releaseAudioPlayer();
        if (isAudioDriver) {
            pc.setDriver(null);
            isAudioDriver = false;
        }
        // Resets the controller's preparing and playing flags so listeners see playback as stopped
        // even if no driver reported it.
        pc.reportPreparing(false);
        pc.reportPlayState(false);

        releaseSession();
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(ACTION_PLAYBACK_CLOSED).setPackage(getPackageName()));
        stopSelf();
    }

    private void createChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (notificationManager == null) return;
        // Creates the channel only once. An existing channel keeps its settings.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0645\u064a\u062f\u064a\u0627", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        notificationManager.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        // Theme.init() runs before Theme.ACCENT is read below.
        Theme.init(this);
        PlaybackController pc = PlaybackController.get();
        M3uItem cur = pc.getCurrentItem();
        boolean playing = pc.isPlaying();

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // Colorized: on Android 8+ passing a color + setColorized(true) lets the
        // system build the tinted "Now playing" card around the action buttons.
        builder.setSmallIcon(R.drawable.ic_music)
                .setContentTitle(cur != null ? cur.title : "ZEX TUBE")
                .setContentText(playing ? "\u0642\u064a\u062f \u0627\u0644\u062a\u0634\u063a\u064a\u0644" : "\u0645\u062a\u0648\u0642\u0641 \u0645\u0624\u0642\u062a\u064b\u0627")
                .setSubText(cur != null && cur.group != null && cur.group.length() > 0 ? cur.group : null)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setColor(Theme.ACCENT)
                .setContentIntent(openPlayerIntent());
        // Colorized only while playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setColorized(playing);

        if (currentArt != null) builder.setLargeIcon(currentArt);

        builder.addAction(makeAction(R.drawable.ic_skip_prev, "\u0627\u0644\u0633\u0627\u0628\u0642", ACTION_PREV))
                .addAction(makeAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        playing ? "\u0625\u064a\u0642\u0627\u0641 \u0645\u0624\u0642\u062a" : "\u062a\u0634\u063a\u064a\u0644", ACTION_PLAY_PAUSE))
                .addAction(makeAction(R.drawable.ic_skip_next, "\u0627\u0644\u062a\u0627\u0644\u064a", ACTION_NEXT));
        int fav = currentIsFavorite() ? R.drawable.ic_heart : R.drawable.ic_heart_outline;
        builder.addAction(makeAction(fav, "\u0627\u0644\u0645\u0641\u0636\u0644\u0629", ACTION_FAV));
        // Songs get a Download slot, everything else the close (X) button.
        if (currentIsSong()) {
            builder.addAction(makeAction(R.drawable.ic_download, "\u062a\u0646\u0632\u064a\u0644", ACTION_DOWNLOAD));
        } else {
            builder.addAction(makeAction(R.drawable.ic_close, "\u0625\u063a\u0644\u0627\u0642", ACTION_STOP));
        }

        // Swiping the notification away closes playback like the close button.
        PendingIntent deletePI = PendingIntent.getBroadcast(this, ACTION_STOP.hashCode() + 1,
                new Intent(ACTION_STOP).setPackage(getPackageName()), pendingIntentFlags());
        builder.setDeleteIntent(deletePI);

        // MediaStyle lays out all actions as a row; the compact view shows the first 3.
        Notification.MediaStyle style = new Notification.MediaStyle();
        // Indexes follow addAction() order: previous, play/pause, next. Reordering the actions
        // changes the compact view.
        style.setShowActionsInCompactView(0, 1, 2);
        if (mediaSession != null) style.setMediaSession(mediaSession.getSessionToken());
        builder.setStyle(style);

        return builder.build();
    }

    private Notification.Action makeAction(int icon, String title, String actionName) {
        Intent i = new Intent(actionName).setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(this, actionName.hashCode(), i, pendingIntentFlags());
        return new Notification.Action.Builder(icon, title, pi).build();
    }

    private PendingIntent openPlayerIntent() {
        Intent i = new Intent(this, PlayerActivity.class);
        return PendingIntent.getActivity(this, 0, i, pendingIntentFlags());
    }

    private int pendingIntentFlags() {
        // FLAG_IMMUTABLE exists from API 23 and is required from Android 12 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private void refreshNotification() {
        // Skipped after close so a late listener callback can't show the notification again.
        if (closed) return;
        updateSessionState();
        if (notificationManager != null)
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    // ===================== PlaybackController.Listener =====================

    @Override
    public void onTrackChanged(M3uItem item, int index) {
        // Take or give up the audio driver role for the new track.
        adoptDriverForCurrentTrackIfNeeded(false);
        loadArtForItem(item);
        refreshNotification();
    }

    /**
     * Loads the current track's artwork from ImageLoader's cache, falling back
     * to a generated placeholder while ImageLoader.loadImage() fetches it.
     * Tracked by URL so a slow load for a track the user has already skipped
     * past never replaces a newer track's art.
     */
    private void loadArtForItem(M3uItem item) {
        // Bind ImageLoader to a Context before the first getFromCache() call.
        ImageLoader.init(this);
        currentArtUrl = item != null ? item.thumbnailUrl : null;
        String artUrl = currentArtUrl;

        if (artUrl != null && artUrl.length() != 0) {
            Bitmap cached = ImageLoader.getFromCache(artUrl);
            if (cached != null) {
                currentArt = cached;
                return;
            }
            // A placeholder is shown at once and replaced in the callback when the real image
            // arrives.
            currentArt = ImageLoader.createPlaceholder(item != null ? item.title : "", ART_SIZE_PX);
            // The group (channel) name, or the title without one, is passed
            // along with the URL.
            final String channel = item != null && item.group != null ? item.group
                    : (item != null ? item.title : "");
            // Repaint once the real image arrives.
            ImageLoader.loadImage(artUrl, channel, ART_SIZE_PX, new ImageLoader.ImageCallback() {
                @Override public void onImageLoaded(String url, Bitmap image) {
                    // Drops results for a URL that is no longer current, so a late image from a
                    // skipped track never replaces newer art.
                    if (!artUrl.equals(currentArtUrl)) return;
                    currentArt = image;
                    refreshNotification();
                }
            });
        } else {
            currentArt = ImageLoader.createPlaceholder(item != null ? item.title : "", ART_SIZE_PX);
        }
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
        // Every play-state change rebuilds the notification and the session state.
        refreshNotification();
    }

    @Override public void onModeChanged(PlaybackController.Mode mode) { /* unused here */ }

    @Override public void onPreparingChanged(boolean preparing) { /* unused here */ }

    // ===================== PlaybackController.PlaybackDriver (audio path) =====================

    @Override public void play() {
        if (audioPlayer == null) return;
        // Before prepare, play and pause only change what onPrepared will do. The reported state
        // is still updated so the UI follows at once.
        if (!audioPrepared) {
            // Still preparing: remember the intent, onPrepared starts playback.
            startWhenPrepared = true;
            PlaybackController.get().reportPlayState(true);
            return;
        }
        try { audioPlayer.start(); } catch (Exception ignored) { }
        PlaybackController.get().reportPlayState(true);
    }

    @Override public void pause() {
        if (audioPlayer == null) return;
        if (!audioPrepared) {
            startWhenPrepared = false;
            PlaybackController.get().reportPlayState(false);
            return;
        }
        try { audioPlayer.pause(); } catch (Exception ignored) { }
        PlaybackController.get().reportPlayState(false);
    }

    @Override
    public void playIndex(int index) {
        // After giving the role up for a video item the controller may still hold this service
        // as its driver until the player screen takes over; only the audio driver plays here.
        if (!isAudioDriver) return;
        List<M3uItem> playlist = PlaybackController.get().getPlaylist();
        // An out-of-range index is ignored and the current player is left untouched.
        if (index < 0 || index >= playlist.size()) return;
        M3uItem item = playlist.get(index);

        // The old player and its relay session are released before the new ones are created, so
        // two never run at once.
        releaseAudioPlayer();
        audioPrepared = false;
        // Consumes the one-shot flag staged by audioSeekTo(). Clearing it here means only the
        // restart that asked for it stays paused, and any later track starts on prepare as usual.
        startWhenPrepared = !pendingPaused;
        pendingPaused = false;
        // Starts the new track with no buffer shown until its first buffering update.
        audioBufferPercent = 0;

        MediaPlayer mp = new MediaPlayer();
        audioPlayer = mp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        }
        // Keep the CPU awake while streaming with the screen off.
        try { mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception ignored) { }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer p) {
                consecutiveAudioErrors = 0;
                audioPrepared = true;
                // A zero target is never applied, since a fresh player already starts there. The
                // target is cleared after use so a later prepare of another track doesn't jump to
                // it.
                if (pendingSeekMs > 0) {
                    // Seek target staged by audioSeekTo() for this restarted player.
                    try { p.seekTo(pendingSeekMs); } catch (Exception ignored) { }
                    pendingSeekMs = 0;
                }
                PlaybackController.get().reportPreparing(false);
                if (startWhenPrepared) {
                    // Focus is requested again on every start, since a permanent loss may have
                    // dropped it earlier.
                    requestAudioFocus();
                    p.start();
                    PlaybackController.get().reportPlayState(true);
                } else {
                    PlaybackController.get().reportPlayState(false);
                }
            }
        });
        // Buffering progress for the seek bar's buffered layer (see
        // audioBufferPercent()).
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override public void onBufferingUpdate(MediaPlayer p, int percent) {
                // The comparison is with the previous callback's value, not the last pushed one.
                // For example, 40 then 42 is skipped, while 40 then 43 or anything then 100
                // pushes.
                int last = audioBufferPercent;
                audioBufferPercent = percent;
                // Only push on a change of at least 3 points, or on reaching 100%.
                if (percent != 100 && Math.abs(percent - last) < 3) return;
                pushPlaybackState();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer p) {
                // Completion advances through the controller, not this service.
                PlaybackController.get().onTrackCompleted();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer p, int what, int extra) {
                // Error -38 is ignored and not treated as a failed track.
                if (what == -38) return true;
                // Preparing is also cleared on failure so the UI stops showing loading.
                consecutiveAudioErrors++;
                PlaybackController.get().reportPreparing(false);
                // Skip ahead until every item of the playlist has failed in a row.
                int size = PlaybackController.get().getPlaylist().size();
                // The count is reset on every successful prepare, so only failures in a row count.
                // With 5 items, errors 1-4 each skip to the next item and the 5th shows the
                // message and stops. An empty playlist goes straight to the message.
                if (size > 0 && consecutiveAudioErrors < size) {
                    PlaybackController.get().next();
                } else {
                    Toast.makeText(MediaNotificationService.this,
                            "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0623\u064a \u0639\u0646\u0635\u0631 \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629",
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        try {
            // A file already in the offline cache replaces the remote URL.
            String cacheKey = OfflineCache.keyFor(item);
            File f = cacheKey != null ? OfflineCache.fileIfCached(this, cacheKey) : null;
            if (f != null) {
                // Opened through a FileInputStream and its file descriptor.
                FileInputStream fis = new FileInputStream(f);
                // The stream is closed right after setDataSource() returns, which MediaPlayer
                // allows because it keeps its own copy of the descriptor.
                try { mp.setDataSource(fis.getFD()); } finally { fis.close(); }
                // A local file counts as fully buffered.
                audioBufferPercent = 100;
                // Marks the cached file as used.
                OfflineCache.touch(this, cacheKey);
            } else {
                String url = item.streamUrl;
                // With caching enabled, YouTube sources stream through a
                // CachingRelay endpoint; if it can't be opened, the plain
                // stream URL is used instead.
                if (OfflineCache.isEnabled(this) && item.isYouTubeSource()) {
                    try {
                        relaySession = CachingRelay.get(this).open(item, PlaybackController.get().getPlaylistKey());
                        // The player reads from the relay URL, and relaySession is kept so
                        // releaseAudioPlayer() can close it.
                        url = relaySession.url;
                    } catch (Exception ignored) {
                        relaySession = null;
                    }
                }
                mp.setDataSource(getApplicationContext(), Uri.parse(url));
            }
            // Asynchronous: the listeners above run once the source is ready or fails.
            mp.prepareAsync();
        } catch (Exception e) {
            // On a bad source the preparing flag is cleared. The new player stays allocated but
            // unprepared, so play() and pause() only update intent.
            PlaybackController.get().reportPreparing(false);
            Toast.makeText(this, "\u0631\u0627\u0628\u0637 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseAudioPlayer() {
        audioPrepared = false;
        // The relay session goes together with its player.
        if (relaySession != null) { CachingRelay.get(this).close(relaySession); relaySession = null; }
        if (audioPlayer != null) {
            // reset() comes before release(), and any failure is ignored so audioPlayer is always
            // cleared.
            try { audioPlayer.reset(); audioPlayer.release(); } catch (Exception ignored) { }
            audioPlayer = null;
        }
    }
}

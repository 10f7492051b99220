/*
 * Immutable playlist entry that classifies its own source by stream URL. Host checks go through
 * resolveTargetUri, which unwraps a nested "url" query parameter, so a wrapped YouTube link still
 * counts as YouTube; isAudioOnly joins that test with the local MediaStore audio test.
 */
package com.welmerel.m3upip;

import android.net.Uri;

import java.util.Locale;

public class M3uItem {
    public final String title;
    public final String streamUrl;
    public final String thumbnailUrl;
    public final String group;
    /** Explicit channel name. Null = derive from group. */
    public final String channel;

    /**
     * LocalMusic passes -1 here when MediaStore reports no positive duration.
     */
    public final int durationSeconds;

    public M3uItem(String title, String streamUrl, String thumbnailUrl, String group, int durationSeconds) {
        // A null channel makes channelOrGroup fall back to the group.
        this(title, streamUrl, thumbnailUrl, group, durationSeconds, null);
    }

    public M3uItem(String title, String streamUrl, String thumbnailUrl, String group, int durationSeconds, String channel) {
        this.title = title;
        this.streamUrl = streamUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.group = group;
        this.durationSeconds = durationSeconds;
        this.channel = channel;
    }

    /** The channel this item belongs to: explicit {@link #channel} if set,
     *  else the {@link #group}. */
    public String channelOrGroup() {
        // A whitespace-only channel is ignored; the returned name is always trimmed.
        if (channel != null && channel.trim().length() > 0) return channel.trim();
        return group != null ? group.trim() : "";
    }

    /** Copy with a different group, keeping the current channel. */
    public M3uItem withGroup(String g) {
        // Freezes the current channel before swapping the group: group "News" with no channel,
        // then withGroup("Fav"), gives channel "News" and group "Fav".
        String ch = channelOrGroup();
        return new M3uItem(title, streamUrl, thumbnailUrl, g, durationSeconds,
                ch.length() > 0 ? ch : null);
    }

    public boolean isYouTubeSource() {
        if (streamUrl == null) return false;
        try {
            Uri uri = resolveTargetUri();
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.US);
            // The dot-prefixed suffixes accept subdomains such as m.youtube.com but reject hosts
            // like notyoutube.com.
            return host.equals("youtube.com")
                    || host.endsWith(".youtube.com")
                    || host.equals("youtu.be")
                    || host.endsWith(".youtu.be");
        } catch (Exception ignored) {
            return false;
        }
    }

    /** True for on-device audio files (MediaStore) — no video to render. */
    public boolean isLocalAudio() {
        // Matches the audio collection URIs that LocalMusic builds from MediaStore IDs.
        return streamUrl != null
                && streamUrl.startsWith("content://media/")
                && streamUrl.contains("/audio/");
    }

    /** True for audio-only items: YouTube sources and local audio files. */
    public boolean isAudioOnly() {
        return isYouTubeSource() || isLocalAudio();
    }

    public String getOriginalUrl() {
        if (!isYouTubeSource()) return null;
        try {
            return resolveTargetUri().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private Uri resolveTargetUri() {
        Uri uri = Uri.parse(streamUrl);
        // Only one level of nesting is unwrapped.
        String nested = uri.getQueryParameter("url");
        if (nested != null) {
            return Uri.parse(nested);
        }
        return uri;
    }
}

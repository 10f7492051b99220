/*
 * Builds M3U text in the layout M3uParser reads: two header lines, then for each item an #EXTINF
 * line with duration, optional attributes and title, followed by the stream URL and a blank line.
 */
package com.welmerel.m3upip;

import java.util.List;

/**
 * Serializes a list of {@link M3uItem} back into M3U text. Included attributes:
 * {@code tvg-logo}, {@code group-title} and {@code x-channel} (custom tag).
 */
public final class M3uWriter {

    private M3uWriter() {}

    public static String write(List<M3uItem> items) {
        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U\n");
        sb.append("#EXTENC:UTF-8\n\n");
        for (M3uItem it : items) {
            sb.append("#EXTINF:").append(it.durationSeconds);
            // Null or empty values are left out, so the parser reads them back as null.
            if (it.thumbnailUrl != null && it.thumbnailUrl.length() > 0) {
                sb.append(" tvg-logo=\"").append(escape(it.thumbnailUrl)).append('"');
            }
            if (it.group != null && it.group.length() > 0) {
                sb.append(" group-title=\"").append(escape(it.group)).append('"');
            }
            if (it.channel != null && it.channel.length() > 0) {
                sb.append(" x-channel=\"").append(escape(it.channel)).append('"');
            }
            // A null title ends the line with a bare comma, which the parser turns into its
            // placeholder title.
            sb.append(',').append(it.title == null ? "" : it.title).append('\n');
            sb.append(it.streamUrl).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Values are wrapped in double quotes and the parser's pattern stops at the first quote, so
     * embedded double quotes become single quotes.
     */
    private static String escape(String s) {
        return s.replace("\"", "'");
    }
}

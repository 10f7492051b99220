/*
 * Turns M3U playlist text into M3uItem objects in one pass over UTF-8 lines. Each #EXTINF line
 * stores its duration, attributes and title as pending values. The next line that does not start
 * with # is taken as the stream URL, which consumes and resets those values. Other # lines are
 * skipped without touching them.
 */
package com.welmerel.m3upip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses M3U / M3U8 content from an InputStream (plain, no gzip).
 * Skips comment and header lines, reads #EXTINF with tvg-logo / group-title /
 * x-channel attributes, and trailing comma title.
 */
public final class M3uParser {

    private M3uParser() {}

    public static List<M3uItem> parse(InputStream in) throws IOException {
        List<M3uItem> out = new ArrayList<M3uItem>();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            String pendingTitle = null;
            String pendingLogo = null;
            String pendingGroup = null;
            String pendingChannel = null;
            // -1 marks an unknown duration, the same value extractDuration returns when none can
            // be read.
            int pendingDuration = -1;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) continue;
                if (line.startsWith("#EXTINF")) {
                    pendingLogo = extractAttr(line, "tvg-logo");
                    pendingGroup = extractAttr(line, "group-title");
                    pendingChannel = extractAttr(line, "x-channel");
                    pendingDuration = extractDuration(line);
                    // The title separator is the first comma outside double quotes, so a comma
                    // inside an attribute value is skipped and the title keeps its own quotes and
                    // commas: #EXTINF:-1 group-title="News, Live",Ch1 gives Ch1, and
                    // #EXTINF:120,Say "hi", Song gives Say "hi", Song. No comma, or a comma as the
                    // last character, gives the placeholder title.
                    int comma = -1;
                    for (int i = 0, quotes = 0; comma < 0 && i < line.length(); i++) {
                        if (line.charAt(i) == '"') quotes++;
                        else if (line.charAt(i) == ',' && quotes % 2 == 0) comma = i;
                    }
                    if (comma >= 0 && comma < line.length() - 1) {
                        pendingTitle = line.substring(comma + 1).trim();
                    } else {
                        pendingTitle = "بدون عنوان";
                    }
                } else if (!line.startsWith("#")) {
                    // A URL with no preceding #EXTINF gets the placeholder title, null attributes
                    // and duration -1.
                    String title = pendingTitle == null ? "بدون عنوان" : pendingTitle;
                    out.add(new M3uItem(title, line, pendingLogo, pendingGroup, pendingDuration, pendingChannel));
                    // Resetting keeps one entry's #EXTINF data from leaking onto a later bare URL.
                    // A second #EXTINF before any URL simply overwrites the first.
                    pendingTitle = null;
                    pendingLogo = null;
                    pendingGroup = null;
                    pendingChannel = null;
                    pendingDuration = -1;
                }
            }
        } finally {
            // Closing the reader also closes the caller's stream. A failure while closing is
            // ignored.
            try { br.close(); } catch (IOException ignored) {}
        }
        return out;
    }

    private static final java.util.regex.Pattern ATTR_PATTERN =
            java.util.regex.Pattern.compile("([a-zA-Z0-9-]+)=\"([^\"]*)\"");

    private static final java.util.regex.Pattern DURATION_PATTERN =
            java.util.regex.Pattern.compile("#EXTINF:\\s*(-?\\d+)");

    /**
     * Returns the first attribute whose name matches key ignoring case, an empty string for
     * key="", or null if absent.
     */
    private static String extractAttr(String line, String key) {
        java.util.regex.Matcher m = ATTR_PATTERN.matcher(line);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(key)) {
                return m.group(2);
            }
        }
        return null;
    }

    /**
     * Reads the integer right after "#EXTINF:", e.g. 245 from "#EXTINF: 245 tvg-logo=...". A
     * missing number, or one too large for int, gives -1.
     */
    private static int extractDuration(String line) {
        java.util.regex.Matcher m = DURATION_PATTERN.matcher(line);
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) {}
        }
        return -1;
    }
}

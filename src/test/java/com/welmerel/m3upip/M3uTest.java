/*
 * Feeds M3U text through M3uParser, and feeds M3uWriter output back through it. It also checks
 * M3uItem's helpers for channel and group fallback, regrouping, and YouTube link detection. The
 * parser test pins the EXTINF rules: the duration, quoted attributes with case-insensitive names,
 * where the title starts, and the defaults for missing values. The writer test checks that a
 * written list parses back to the same values, apart from quotes replaced inside attributes.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3uTest {

    /**
     * Wraps the text in a UTF-8 byte stream, which is the form M3uParser.parse takes.
     */
    private static List<M3uItem> parse(String text) throws Exception {
        return M3uParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parserReadsAttributesDurationTitlesAndBareUrls() throws Exception {
        // Six entries, one per rule. The first has a spaced duration, an upper-case attribute name
        // and a comma inside a quoted value. The second has a title with its own comma. The third
        // is an EXTINF without a title, followed by an option line and a blank line before its
        // URL. The fourth is a bare URL. The fifth has a duration too large for an int and an
        // empty title. The sixth has a title holding quotes and a comma.
        List<M3uItem> l = parse("#EXTM3U\n"
                + "#EXTINF: 245 TVG-LOGO=\"http://l/a.png\" group-title=\"News, Live\" x-channel=\"\",Ch1\nhttp://s/1\n"
                + "#EXTINF:120,Song, Part 2\nhttp://s/2\n"
                + "#EXTINF:-1 group-title=\"G\"\n#EXTVLCOPT:http-user-agent=x\n\nhttp://s/3\n"
                + "http://s/4\n"
                + "#EXTINF:99999999999 group-title=\"H\",\nhttp://s/5\n"
                + "#EXTINF:-1 group-title=\"G\",Song \"Hi, there\" (Live)\nhttp://s/6\n");
        assertEquals(6, l.size());
        M3uItem a = l.get(0);
        // The comma inside group-title does not end the attributes, and the upper-case TVG-LOGO
        // still fills thumbnailUrl. An x-channel with an empty quoted value gives an empty
        // channel, not null.
        assertEquals(Arrays.asList("Ch1", "http://l/a.png", "News, Live", "", "http://s/1"),
                Arrays.asList(a.title, a.thumbnailUrl, a.group, a.channel, a.streamUrl));
        assertEquals(245, a.durationSeconds);
        // Only the first comma outside quoted values separates the attributes from the title, so
        // the title keeps its own comma; no group-title gives a null group.
        assertEquals("Song, Part 2", l.get(1).title);
        assertEquals(120, l.get(1).durationSeconds);
        assertNull(l.get(1).group);
        // With no comma there is no title, so the default title is used. The option line and blank
        // line between the EXTINF and its URL do not detach the group from that URL.
        assertEquals("بدون عنوان", l.get(2).title);
        assertEquals("G", l.get(2).group);
        // A URL with no EXTINF still becomes an item, with the default title, a null group and
        // duration -1.
        M3uItem bare = l.get(3);
        assertEquals("بدون عنوان", bare.title);
        assertNull(bare.group);
        assertEquals(-1, bare.durationSeconds);
        // 99999999999 does not fit in an int, and the result is -1 rather than a failure or a
        // wrapped value. The empty text after the comma also falls back to the default title.
        assertEquals("بدون عنوان", l.get(4).title);
        assertEquals(-1, l.get(4).durationSeconds);
        // The separator is found after the closing quote of group-title, so the quotes and the
        // comma in the title are kept as written.
        assertEquals("Song \"Hi, there\" (Live)", l.get(5).title);
    }

    @Test
    public void writerRoundTripReplacesQuotesAndLeavesOutEmptyValues() throws Exception {
        // The second item carries null and empty values, to check that the writer drops them
        // instead of writing empty attributes.
        String text = M3uWriter.write(Arrays.asList(
                new M3uItem("Say \"hi\"", "http://s/1", "http://l/\"x\".png", "G \"1\"", 30, "Ch"),
                new M3uItem(null, "http://s/2", "", "", -1, null)));
        // No attribute is written with an empty value, which covers the empty thumbnail and group
        // of the second item.
        assertFalse(text.contains("=\"\""));
        List<M3uItem> back = parse(text);
        M3uItem a = back.get(0);
        // Double quotes inside attribute values come back as single quotes, because a double quote
        // would end the value. The title sits after the comma and keeps its double quotes.
        assertEquals(Arrays.asList("Say \"hi\"", "http://l/'x'.png", "G '1'", "Ch", "http://s/1"),
                Arrays.asList(a.title, a.thumbnailUrl, a.group, a.channel, a.streamUrl));
        assertEquals(30, a.durationSeconds);
        M3uItem b = back.get(1);
        // The second item reads back with the defaults for missing values: the default title, a
        // null thumbnail, group and channel, and duration -1.
        assertEquals("بدون عنوان", b.title);
        assertNull(b.thumbnailUrl);
        assertNull(b.group);
        assertNull(b.channel);
        assertEquals(-1, b.durationSeconds);
    }

    @Test
    public void itemChannelGroupAndYouTubeLinks() {
        // channelOrGroup trims and prefers a non-blank channel. It falls back to the trimmed group
        // when the channel is blank, and gives an empty string when both are null.
        assertEquals("X", new M3uItem("t", "u", null, "G", 1, " X ").channelOrGroup());
        assertEquals("G", new M3uItem("t", "u", null, " G ", 1, "  ").channelOrGroup());
        assertEquals("", new M3uItem("t", "u", null, null, 1, null).channelOrGroup());
        // When the channel was null, withGroup moves the old group into channel. With no old
        // group, channel stays null.
        M3uItem moved = new M3uItem("t", "u", null, "Old", 1, null).withGroup("New");
        assertEquals("New", moved.group);
        assertEquals("Old", moved.channel);
        assertNull(new M3uItem("t", "u", null, null, 1, null).withGroup("New").channel);

        String wrapped = "http://127.0.0.1:8080/stream?url=https%3A%2F%2Fyoutu.be%2Fabc";
        assertTrue(new M3uItem("t", wrapped, null, null, 1).isYouTubeSource());
        assertEquals("https://youtu.be/abc", new M3uItem("t", wrapped, null, null, 1).getOriginalUrl());
        assertTrue(new M3uItem("t", "https://m.youtube.com/watch?v=a", null, null, 1).isAudioOnly());
        // None of these may count. Hosts that merely contain a YouTube domain, a wrapped link to
        // another site and a local video URI are all rejected, so the host must match as a whole
        // and not by substring or prefix.
        for (String other : new String[]{"https://notyoutube.com/watch?v=a", "https://youtu.be.evil.com/a",
                "http://h/stream?url=http%3A%2F%2Fexample.com%2Fv", "content://media/external/video/media/3"}) {
            M3uItem it = new M3uItem("t", other, null, null, 1);
            assertFalse(other, it.isAudioOnly());
            assertNull(it.getOriginalUrl());
        }
        // A local audio content URI is audio-only while the video URI above is not, so for content
        // URIs audio-only follows the media type.
        assertTrue(new M3uItem("t", "content://media/external/audio/media/3", null, null, 1).isAudioOnly());
    }
}

package com.brightcove.player.captioning;

import com.brightcove.player.model.WebVTTDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the cues of a WebVTT file: their times in milliseconds and their text. Cue settings are
 * ignored; bad input is reported as an IOException.
 */
public final class WebVTTParser {

    private static final String ARROW = "-->";
    /**
     * Hours are optional and may have any number of digits; minutes and seconds need exactly two
     * digits and milliseconds exactly three.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})");

    private WebVTTParser() {
    }

    public static WebVTTDocument parse(InputStream inputStream, String charsetName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
        String header = reader.readLine();
        // A leading byte order mark would otherwise make the WEBVTT check below fail.
        if (header != null && header.startsWith("\uFEFF")) {
            header = header.substring(1);
        }
        // Only the prefix is checked, so text after WEBVTT on the same line is accepted; an empty
        // stream throws here.
        if (header == null || !header.startsWith("WEBVTT")) {
            throw new IOException("Not a WebVTT file: " + header);
        }
        List<BrightcoveClosedCaption> captions = new ArrayList<>();
        List<String> block = new ArrayList<>();
        String line;
        do {
            line = reader.readLine();
            // Whitespace-only lines also end a block. The null at end of stream flushes the last
            // block, so a file without a trailing blank line keeps its final cue.
            if (line == null || line.trim().isEmpty()) {
                addCue(block, captions);
                block.clear();
            } else {
                block.add(line);
            }
        } while (line != null);
        return new WebVTTDocument(captions);
    }

    // A block is a cue when its first or second line (after a cue id) holds the timing; the
    // rest of the header, NOTE, STYLE and REGION blocks have none and are skipped.
    private static void addCue(List<String> block, List<BrightcoveClosedCaption> captions) throws IOException {
        int timing = !block.isEmpty() && block.get(0).contains(ARROW) ? 0
                : block.size() > 1 && block.get(1).contains(ARROW) ? 1 : -1;
        if (timing < 0) {
            return;
        }
        // Splits at the first arrow only; addCue picked this line because it holds one, so
        // times[1] always exists.
        String[] times = block.get(timing).split(ARROW, 2);
        // Cue settings after the end time are dropped, e.g. "00:05.000 line:90%" gives
        // "00:05.000".
        String[] end = times[1].trim().split("\\s+", 2);
        StringBuilder text = new StringBuilder();
        for (String payload : block.subList(timing + 1, block.size())) {
            text.append(payload).append('\n');
        }
        captions.add(new BrightcoveClosedCaption(toMillis(times[0].trim()), toMillis(end[0]), text.toString().trim()));
    }

    private static long toMillis(String timestamp) throws IOException {
        Matcher matcher = TIMESTAMP.matcher(timestamp);
        if (!matcher.matches()) {
            throw new IOException("Bad WebVTT timestamp: " + timestamp);
        }
        long hours = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
        // For example "1:02:03.004" gives ((1 * 60 + 2) * 60 + 3) * 1000 + 4 = 3723004.
        return ((hours * 60 + Long.parseLong(matcher.group(2))) * 60 + Long.parseLong(matcher.group(3))) * 1000
                + Long.parseLong(matcher.group(4));
    }
}

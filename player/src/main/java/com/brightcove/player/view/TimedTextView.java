package com.brightcove.player.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brightcove.player.R;
import com.brightcove.player.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link TextView} that converts the time strings, especially the ones that needs to be displayed
 * on the player control bar, such as "0:12", to a readable format for the screen readers.
 */
public class TimedTextView extends TextView {

    private static final String TAG = TimedTextView.class.getSimpleName();
    private static final String SPACE = " ";
    /**
     * Doubles as the value for an absent or unparsable field and the marker for leaving hours out.
     */
    private static final int NON_EXISTENT = 0;
    /**
     * Represents a pattern that matches the following patterns:
     * 12	                        =>	12
     * 0:30	                        =>	0, 30
     * 1:0:0	                    =>	1, 0, 0
     * 29:59:59	                    =>	29, 59, 59
     * 143:25:36	                =>	143, 25, 36
     */
    private static final Pattern TIME_REGEX_PATTERN = Pattern.compile("(?:(?:(\\d*):)?([0-5]?\\d):)?([0-5]?\\d)");

    public TimedTextView(final Context context) {
        super(context);
    }

    public TimedTextView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public TimedTextView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Window content changed and view selected events are not initialized;
     * all other events are handled as usual.
     */
    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        final int eventType = event.getEventType();

        // Skipping these two event types keeps frequent text updates, such as a ticking clock,
        // from being announced over and over.
        if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && eventType != AccessibilityEvent.TYPE_VIEW_SELECTED) {
            super.onInitializeAccessibilityEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // The description is rebuilt on every populate, so it always reflects the text shown at
        // that moment rather than a cached value.
        setContentDescription(generateAccessibilityDescription());
    }

    /**
     * Converts the current time string to a readable format for screen readers.
     *
     * @return the readable time string
     */
    @VisibleForTesting
    String generateAccessibilityDescription() {
        final String time = getText().toString();
        String readableTime = time;

        // Get the matches
        final List<MatchResult> matchResultList = getAllMatches(time);

        // Make sure there is only 1 match
        if (matchResultList.size() == 1) {
            MatchResult matchResult = matchResultList.get(0);
            final int groupCount = matchResult.groupCount();

            // At this point, we are sure that TIME_REGEX_PATTERN provides only
            // 3 groups, but in any case, another check does not hurt
            if (groupCount == 3) {
                // An absent group parses to zero, so "0:30" gives hours 0, minutes 0, seconds 30.
                final int hours = getInt(matchResult.group(1));
                final int minutes = getInt(matchResult.group(2));
                final int seconds = getInt(matchResult.group(3));

                readableTime = createHoursMinutesSecondDescription(hours, minutes, seconds);
            }
        }

        return readableTime;
    }

    /**
     * Returns all matches of a pre-compiled regex pattern.
     *
     * @param timeText the time as string to be parsed
     * @return the list of matches
     */
    private List<MatchResult> getAllMatches(final String timeText) {
        final List<MatchResult> matchResultList = new ArrayList<>();
        final Matcher matcher = TIME_REGEX_PATTERN.matcher(timeText);

        // Every match is collected, not just the first, so the size check above can tell one clean
        // time from several.
        while (matcher.find()) {
            matchResultList.add(matcher.toMatchResult());
        }

        return matchResultList;
    }

    /**
     * Creates the hour, minute, second description text.
     *
     * @param hours   the hours
     * @param minutes the minutes
     * @param seconds the seconds
     * @return the hours:minutes:seconds string
     */
    private String createHoursMinutesSecondDescription(final int hours, final int minutes, final int seconds) {

        final StringBuilder timeDescBuilder = new StringBuilder();

        // Zero hours are left out, but minutes are always spoken, so "0:05" reads as zero minutes
        // and five seconds.
        if (hours != NON_EXISTENT) {
            timeDescBuilder
                    .append(hours).append(SPACE)
                    .append(getResources().getQuantityString(R.plurals.accessibility_hours, hours)).append(SPACE);
        }

        timeDescBuilder
                .append(minutes).append(SPACE)
                .append(getResources().getQuantityString(R.plurals.accessibility_minutes, minutes)).append(SPACE)
                .append(seconds).append(SPACE)
                .append(getResources().getQuantityString(R.plurals.accessibility_seconds, seconds));

        return timeDescBuilder.toString();
    }

    /**
     * Converts a string to an integer.
     * <p>
     * Note: The number must not be an hexadecimal or negative!
     *
     * @param intValueStr the int as string
     * @return the int value, or <code>0</code> if the string is <code>null</code> or could not be parsed
     */
    private int getInt(@Nullable final String intValueStr) {
        int parsedIntValue = NON_EXISTENT;

        if (!TextUtils.isEmpty(intValueStr)) {
            try {
                // Only digit runs reach here, but a very long hour group can still overflow int,
                // which is then logged and read as zero.
                parsedIntValue = Integer.parseInt(intValueStr);
            } catch (final NumberFormatException e) {
                Log.w(TAG, "Error parsing the time text", e);
            }
        }

        return parsedIntValue;
    }
}

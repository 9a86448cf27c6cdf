package com.brightcove.player.captioning;

import android.net.Uri;
import android.util.Pair;

import java.util.List;
import java.util.Objects;

/**
 * The MIME type, language and label of a caption track; equal when all three are equal.
 */
public final class BrightcoveCaptionFormat {

    private final String type;
    private final String language;
    private final String label;

    /**
     * type and label are kept as given, including null. Only language is normalised.
     */
    private BrightcoveCaptionFormat(String type, String language, String label) {
        this.type = type;
        // Turning null into "" lets equals and the language lookup call language.equals with no
        // null check.
        this.language = language == null ? "" : language;
        this.label = label;
    }

    /**
     * @param mime the MIME type, may be null
     * @param language the language code; null becomes ""
     * @param label the display label, may be null
     */
    public static BrightcoveCaptionFormat createCaptionFormat(String mime, String language, String label) {
        return new BrightcoveCaptionFormat(mime, language, label);
    }

    /**
     * The first pair whose format has the same language as the given one, whatever its MIME type,
     * or null.
     */
    public static Pair<Uri, BrightcoveCaptionFormat> findMatchingLanguageIgnoreMimeType(
            List<Pair<Uri, BrightcoveCaptionFormat>> captionSources, BrightcoveCaptionFormat format) {
        if (captionSources == null || format == null) {
            return null;
        }
        for (Pair<Uri, BrightcoveCaptionFormat> pair : captionSources) {
            // This is an exact, case-sensitive match, so "en" does not match "EN" or "en-US". Null
            // pairs and pairs with no format are skipped.
            if (pair != null && pair.second != null && pair.second.language.equals(format.language)) {
                // When several entries share the language, the earliest in the list wins.
                return pair;
            }
        }
        return null;
    }

    public String type() {
        return type;
    }

    /**
     * The language code, never null.
     */
    public String language() {
        return language;
    }

    public String label() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BrightcoveCaptionFormat)) {
            return false;
        }
        BrightcoveCaptionFormat other = (BrightcoveCaptionFormat) o;
        // type and label may be null, hence Objects.equals. language never is.
        return Objects.equals(type, other.type)
                && language.equals(other.language)
                && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, language, label);
    }

    @Override
    public String toString() {
        return "BrightcoveCaptionFormat{type=" + type + ", language=" + language + ", label=" + label + "}";
    }
}

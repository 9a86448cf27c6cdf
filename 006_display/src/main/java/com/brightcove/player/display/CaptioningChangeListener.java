/*
 * Passes the system captioning preferences to the seamless player held by a
 * SeamlessVideoDisplayComponent. The enabled flag goes to the component itself, while font scale,
 * locale and caption style go to the VOCommonPlayer the component returns. Each player-bound
 * callback fetches that player again at call time and does nothing when it is null, so a change
 * that arrives while no player exists is dropped rather than queued.
 */
package com.brightcove.player.display;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.CaptioningManager;

import com.visualon.OSMPPlayer.VOCommonPlayer;

import java.util.Locale;

/**
 * CaptioningManager and its change listener were added in API 19, so this class is only usable
 * from KitKat on.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CaptioningChangeListener extends CaptioningManager.CaptioningChangeListener {

    private static final String TAG = CaptioningChangeListener.class.getSimpleName();

    /**
     * Set once in the constructor; every callback reads the current player and the caption switch
     * through it.
     */
    private SeamlessVideoDisplayComponent seamlessVideoDisplayComponent;

    public CaptioningChangeListener(SeamlessVideoDisplayComponent seamlessVideoDisplayComponent) {
        this.seamlessVideoDisplayComponent = seamlessVideoDisplayComponent;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Unlike the other callbacks this never looks up the player, so the enabled state is
        // passed on even when no player exists.
        seamlessVideoDisplayComponent.setClosedCaptionsEnabled(enabled);
    }

    @Override
    public void onFontScaleChanged(float fontScale) {
        Log.v(TAG, "onFontScaleChanged: " + fontScale);
        VOCommonPlayer voCommonPlayer = seamlessVideoDisplayComponent.getSeamlessPlayer();
        // The cast truncates rather than rounds: a system scale of 1.333 becomes 133, and 0.75
        // becomes 75.
        if (voCommonPlayer != null) {
            // The player takes the scale as a percentage.
            voCommonPlayer.setSubtitleFontSizeScale((int) (fontScale * 100));
        }
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        Log.v(TAG, "onLocaleChanged: " + locale);
        // 0 stays for a null locale or any unmatched language, and is still sent to selectSubtitle
        // below.
        int option = 0;

        if (locale != null) {
            // Both Chinese locales share the language code "zh", so TRADITIONAL_CHINESE is told
            // apart by its country and selects option 2.
            if (locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                    && !locale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
                // Example: zh_CN or plain "zh" lands here; zh_TW fails the country test and falls
                // to option 2.
                option = 1; // Simplified Chinese
            } else if (locale.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
                option = 2; // Traditional Chinese
            } else if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                option = 3; // English
            } else if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                option = 4; // French
            } else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
                option = 5; // Korean
            } else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                option = 6; // Japanese
            } else if (locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
                option = 7; // German
            } else if (locale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
                option = 8; // Italian
            } else if (locale.getLanguage().equals("es")) {
                option = 9; // Spanish
            } else {
                Log.v(TAG, "Unsupported language: " + locale.getLanguage());
            }
        }

        // A missing player means this locale change is lost; it is not replayed when a player
        // appears later.
        VOCommonPlayer voCommonPlayer = seamlessVideoDisplayComponent.getSeamlessPlayer();
        if (voCommonPlayer != null) {
            voCommonPlayer.selectSubtitle(option);
        }
    }

    @Override
    public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
        Log.v(TAG, "onUserStyleChanged: " + userStyle);
        VOCommonPlayer voCommonPlayer = seamlessVideoDisplayComponent.getSeamlessPlayer();
        // A null style or a missing player skips every setting below.
        if (userStyle != null && voCommonPlayer != null) {
            voCommonPlayer.setSubtitleFontBackgroundColor(userStyle.backgroundColor);
            voCommonPlayer.setSubtitleFontEdgeColor(userStyle.edgeColor);

            // Maps Android edge types to the player's own edge codes; any other type, such as
            // raised or depressed, leaves the player's current edge type unchanged.
            if (userStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW) {
                voCommonPlayer.setSubtitleFontEdgeType(5);
            } else if (userStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE) {
                voCommonPlayer.setSubtitleFontEdgeType(1);
            } else if (userStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_NONE) {
                voCommonPlayer.setSubtitleFontEdgeType(0);
            }

            voCommonPlayer.setSubtitleFontColor(userStyle.foregroundColor);
            Typeface typeface = userStyle.getTypeface();

            // A null typeface keeps the player's current one, while the colors above are still
            // applied.
            if (typeface != null) {
                voCommonPlayer.setSubtitleTypeface(typeface);
            }
        }
    }
}

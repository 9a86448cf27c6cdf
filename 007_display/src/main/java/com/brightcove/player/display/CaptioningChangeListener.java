/*
 * Forwards the device's closed caption setting changes to the VisualOn player held by
 * SeamlessVideoDisplayComponent. Enabling and disabling goes straight to the component. Font
 * scale, locale and style are turned into VisualOn values first. Scale and style are written into
 * the subtitle format setting object that getSubTitleFormatSetting fetches from the current
 * player, and the locale becomes a numeric subtitle language selection. When the component has no
 * player, those three callbacks only log.
 */
package com.brightcove.player.display;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.CaptioningManager;

import com.visualon.OSMPBasePlayer.voOSBasePlayer;
import com.visualon.OSMPSubTitle.voSubTitleFormatSetting;

import java.util.Locale;

/**
 * Listens for events changing closed captioning settings on the device.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CaptioningChangeListener extends
    CaptioningManager.CaptioningChangeListener {

    private final static String TAG = CaptioningChangeListener.class
            .getSimpleName();

    /**
     * Asked for the current player on every callback rather than once, so each change goes to
     * whichever player is current at that moment; it also receives the enabled flag.
     */
    private SeamlessVideoDisplayComponent seamlessVideoDisplayComponent;

    /**
     * Constructor used to pass reference to the component managing the
     * seamless player.
     *
     * @param seamlessVideoDisplayComponent
     */
    public CaptioningChangeListener(
            SeamlessVideoDisplayComponent seamlessVideoDisplayComponent) {
        super();
        this.seamlessVideoDisplayComponent = seamlessVideoDisplayComponent;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        Log.v(TAG, "onEnabledChanged: " + enabled);
        // Passed on with no player check, so unlike the other callbacks this one acts even when no
        // player exists.
        seamlessVideoDisplayComponent.setClosedCaptionsEnabled(enabled);
    }

    @Override
    public void onFontScaleChanged(float fontScale) {
        Log.v(TAG, "onFontScaleChanged: " + fontScale);
        // Fetched anew on each call; it is null when there is no player or the player returns no
        // setting object, and then the new scale is dropped.
        voSubTitleFormatSetting subTitleFormatSetting = getSubTitleFormatSetting();
        if (subTitleFormatSetting != null) {
            // The scale is sent as a whole percentage and truncated, so 1.5 becomes 150 and 1.333
            // becomes 133.
            subTitleFormatSetting
                    .setFontSizeScale((int) (fontScale * 100));
        }
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        Log.v(TAG, "onLocaleChanged: " + locale);
        // Stays 0 when the locale is null or its language matches none of the branches below, and
        // that 0 is still sent to the player.
        int language = 0;
        if (locale != null) {
            // The two Chinese locales share the language "zh", so the traditional one is told
            // apart by its country and gets code 2.
            if (locale.getLanguage().equals(
                    Locale.SIMPLIFIED_CHINESE.getLanguage())
                    && !locale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
                // For example, zh_CN and a bare zh with an empty country both land here as 1,
                // while zh_TW fails this test and reaches the next branch as 2.
                language = 1;
            } else if (locale.getLanguage().equals(
                    Locale.TRADITIONAL_CHINESE.getLanguage())) {
                language = 2;
            } else if (locale.getLanguage().equals(
                    Locale.ENGLISH.getLanguage())) {
                language = 3;
            } else if (locale.getLanguage().equals(
                    Locale.FRENCH.getLanguage())) {
                language = 4;
            } else if (locale.getLanguage().equals(
                    Locale.KOREAN.getLanguage())) {
                language = 5;
            } else if (locale.getLanguage().equals(
                    Locale.JAPANESE.getLanguage())) {
                language = 6;
            } else if (locale.getLanguage().equals(
                    Locale.GERMAN.getLanguage())) {
                language = 7;
            } else if (locale.getLanguage().equals(
                    Locale.ITALIAN.getLanguage())) {
                language = 8;
            } else if (locale.getLanguage().equals(
                    "es")) {
                language = 9;
            } else {
                Log.v(TAG, "Unsupported language: " + locale.getLanguage());
            }
        }
        voOSBasePlayer player = seamlessVideoDisplayComponent
                .getSeamlessPlayer();
        if (player != null) {
            player.SelectSubtitleLanguage(language);
        }
    }

    @Override
    public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
        Log.v(TAG, "onUserStyleChanged: " + userStyle);
        voSubTitleFormatSetting subTitleFormatSetting = getSubTitleFormatSetting();
        // A null style or a missing setting object skips every field; otherwise colors are copied
        // across as given.
        if (userStyle != null && subTitleFormatSetting != null) {
            subTitleFormatSetting.setBackgroundColor(userStyle.backgroundColor);
            subTitleFormatSetting.setEdgeColor(userStyle.edgeColor);
            // Map the Android edge types onto the VisualOn edge type codes
            if (userStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW) {
                subTitleFormatSetting
                        .setEdgeType(5);
            } else if (userStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE) {
                subTitleFormatSetting
                        .setEdgeType(1);
            } else if (userStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_NONE) {
                // Other edge types, such as raised or depressed, match no branch and leave the
                // previous edge type in place.
                subTitleFormatSetting
                        .setEdgeType(0);
            }
            subTitleFormatSetting.setFontColor(userStyle.foregroundColor);
            Typeface typeface = userStyle.getTypeface();
            // A style with no typeface keeps the previous italic, bold and font style values.
            if (typeface != null) {
                subTitleFormatSetting.setFontItalic(typeface.isItalic());
                subTitleFormatSetting.setFontBold(typeface.isBold());
                // VisualOn font family codes
                if (typeface.equals(Typeface.MONOSPACE)) {
                    subTitleFormatSetting
                            .setFontStyle(8);
                } else if (typeface.equals(Typeface.SANS_SERIF)) {
                    subTitleFormatSetting
                            .setFontStyle(9);
                } else if (typeface.equals(Typeface.SERIF)) {
                    subTitleFormatSetting
                            .setFontStyle(10);
                }
            }
        }
    }

    /**
     * Looks up the current player each time and asks it for the setting by parameter id. It
     * returns null when there is no player, so every caller null-checks the result.
     */
    private voSubTitleFormatSetting getSubTitleFormatSetting() {
        voOSBasePlayer player = seamlessVideoDisplayComponent.getSeamlessPlayer();
        voSubTitleFormatSetting subTitleFormatSetting = null;
        if (player != null) {
            // Parameter id of the subtitle format setting
            subTitleFormatSetting = (voSubTitleFormatSetting) player
                    .GetParam(10497);
        }
        return subTitleFormatSetting;
    }
}

/*
 * Lets the user choose a caption track for the current video through a dialog. The constructor
 * registers a didSetVideo listener that keeps the last video, or null when the event carries none;
 * showCaptionsDialog reads that video's captionSources, labels each entry and, on a pick, emits
 * selectClosedCaptionTrack with the chosen format and URI. The dialog has sources to show only
 * after didSetVideo has delivered a video with captions.
 */
package com.brightcove.player.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Offers the caption languages of the current video in a dialog and emits the choice as
 * selectClosedCaptionTrack.
 */
public class BrightcoveClosedCaptioningController {

    private static final String TAG = BrightcoveClosedCaptioningController.class.getSimpleName();

    private final EventEmitter eventEmitter;
    private final Context context;
    private Video video;

    /**
     * @param baseVideoView the view whose emitter carries didSetVideo and the choice
     * @param context an Activity context, needed to show the dialog
     */
    public BrightcoveClosedCaptioningController(BaseVideoView baseVideoView, Context context) {
        this.eventEmitter = baseVideoView.getEventEmitter();
        this.context = context;
        // Every didSetVideo replaces the stored video, so a later dialog reflects the most recent
        // one.
        eventEmitter.on("didSetVideo", event -> {
            Object value = event.properties.get("video");
            video = value instanceof Video ? (Video) value : null;
        });
    }

    /**
     * Shows a dialog listing the video's captionSources; picking one emits
     * selectClosedCaptionTrack {captionFormat, captionUri}. Without captions nothing is shown.
     */
    public void showCaptionsDialog() {
        // Built fresh on each call and captured by the click handler, so the tapped index refers
        // to the same list the labels came from.
        final List<Pair<Uri, BrightcoveCaptionFormat>> captionSources = getCaptionSources();
        if (captionSources.isEmpty()) {
            Log.w(TAG, "showCaptionsDialog: the current video has no captions");
            return;
        }
        String[] labels = new String[captionSources.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = labelOf(captionSources.get(i).second);
        }
        new AlertDialog.Builder(context)
                .setItems(labels, (dialog, which) -> {
                    Pair<Uri, BrightcoveCaptionFormat> choice = captionSources.get(which);
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("captionFormat", choice.second);
                    properties.put("captionUri", choice.first);
                    eventEmitter.emit("selectClosedCaptionTrack", properties);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Copies only well-typed entries: items that are not a Pair, or whose first is not a Uri or
     * whose second is not a BrightcoveCaptionFormat, are dropped; a missing video or property
     * gives an empty list.
     */
    private List<Pair<Uri, BrightcoveCaptionFormat>> getCaptionSources() {
        List<Pair<Uri, BrightcoveCaptionFormat>> result = new ArrayList<>();
        Object value = video == null ? null : video.getProperties().get("captionSources");
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Pair) {
                    Pair<?, ?> pair = (Pair<?, ?>) item;
                    if (pair.first instanceof Uri && pair.second instanceof BrightcoveCaptionFormat) {
                        result.add(Pair.create((Uri) pair.first, (BrightcoveCaptionFormat) pair.second));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The format's own label, else the video's textLanguages name, else the language's display
     * name, else the language code.
     */
    private String labelOf(BrightcoveCaptionFormat format) {
        String language = format.language();
        // A label equal to the language code counts as no label, so a proper name can be looked up
        // instead.
        if (!TextUtils.isEmpty(format.label()) && !format.label().equals(language)) {
            return format.label();
        }
        Object names = video.getProperties().get("textLanguages");
        if (names instanceof Map && ((Map<?, ?>) names).get(language) instanceof String) {
            return (String) ((Map<?, ?>) names).get(language);
        }
        // An empty or ill-formed tag yields an empty display name, and then the raw code is shown;
        // in an English default locale, fr gives French.
        String displayName = Locale.forLanguageTag(language).getDisplayLanguage();
        return TextUtils.isEmpty(displayName) ? language : displayName;
    }
}

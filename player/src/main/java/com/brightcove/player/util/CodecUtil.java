package com.brightcove.player.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CodecUtil {

    private static final String TAG = CodecUtil.class.getSimpleName();

    /**
     * Matches AC-3 / E-AC-3 codec names, optionally with the JOC suffix.
     */
    public static final String EC3_CODEC_PATTERN_STRING = "(a|ea|e)c(3|-3|\\+3)-?j?o?c?";

    /**
     * Same codec expression as EC3_CODEC_PATTERN_STRING but anchored to an audio MIME type, so
     * "audio/ec-3" and "audio/eac3-joc" both match when used with matches().
     */
    public static final String ATMOS_AUDIO_CODEC_PATTERN = "audio/(a|ea|e)c(3|-3|\\+3)-?j?o?c?";

    /**
     * Caches the result of the codec scan; null means not yet computed. Not synchronized, so
     * concurrent first calls may each scan, with the same result.
     */
    private static Boolean deviceHasDolbyAtmosSupport = null;

    /**
     * Finds the list of media codecs on the device.
     *
     * @return the list of media codecs on the device, or an empty list if there was an error.
     */
    public static List<MediaCodecInfo> getMediaCodecInfoList() {
        List<MediaCodecInfo> codecInfoList = new ArrayList<>();

        try {
            // Lollipop and later list all codecs in one call; older releases are enumerated by
            // index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                codecInfoList.addAll(Arrays.asList(mediaCodecList.getCodecInfos()));
            } else {
                for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                    codecInfoList.add(MediaCodecList.getCodecInfoAt(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving media codec infos", e);
        }

        return codecInfoList;
    }

    /**
     * Determines whether the device supports Dolby Atmos.
     *
     * @return true if the device supports Dolby Atmos, or false if there was an error.
     */
    public static boolean deviceHasDolbyAtmosSupport() {
        if (deviceHasDolbyAtmosSupport != null) {
            return deviceHasDolbyAtmosSupport;
        }

        List<MediaCodecInfo> codecInfoList = getMediaCodecInfoList();
        Pattern audioJocPattern = Pattern.compile(ATMOS_AUDIO_CODEC_PATTERN, Pattern.CASE_INSENSITIVE);

        for (MediaCodecInfo codecInfo : codecInfoList) {
            // Only decoders matter for playback, so encoders are skipped.
            if (codecInfo.isEncoder()) {
                continue;
            }
            for (String mimeType : codecInfo.getSupportedTypes()) {
                if (audioJocPattern.matcher(mimeType).matches()) {
                    Log.d(TAG, "Dolby Atmos is supported");
                    deviceHasDolbyAtmosSupport = true;
                    return true;
                }
            }
        }

        Log.d(TAG, "Dolby Atmos is not supported");
        // A failed or empty codec scan is cached as false, and the scan is never retried.
        deviceHasDolbyAtmosSupport = false;
        return false;
    }
}

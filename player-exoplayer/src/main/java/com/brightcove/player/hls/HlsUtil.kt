package com.brightcove.player.hls

import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist

@OptIn(UnstableApi::class)
class HlsUtil {

    companion object {

        /**
         * Returns "" rather than null when nothing matches, so callers must treat an empty string
         * as no captions. Closed captions are searched before subtitles, so a language present in
         * both resolves to the closed-caption URL.
         */
        fun getCaptionsURLFromHLSManifest(manifest: HlsManifest?, language: String?): String {

            if (manifest == null) {
                Log.e("HlsUtils", "The manifest file cannot be null when extracting the captions")
                return ""
            }

            val closedCaptions = manifest.multivariantPlaylist.closedCaptions
            closedCaptions.forEach {
                // A null language matches any track whose format language is also null. A closed
                // caption without a URL in the manifest gives "".
                if (it.format.language == language) {
                    return "${it.url ?: ""}"
                }
            }

            val subtitles = manifest.multivariantPlaylist.subtitles
            subtitles.forEach {
                if (it.format.language == language) {
                    return "${it.url}"
                }
            }

            // Without a requested language, fall back to the first available track
            if (language.isNullOrEmpty()) {
                if (closedCaptions.isNotEmpty()) {
                    return "${closedCaptions[0].url ?: ""}"
                }

                if (subtitles.isNotEmpty()) {
                    return "${subtitles[0].url}"
                }
            }

            // A requested language with no matching track returns "" without falling back.
            return ""
        }

    }

}

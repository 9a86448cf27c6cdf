/*
 * Turns a parsed WebVTT document into a thumbnail document. Each caption's text is parsed as a URI
 * and paired with its begin and end times as a TimedThumbnail. The resulting list, in caption
 * order, is handed to the injected ThumbnailDocumentCreator. The list mapper reuses one
 * single-caption mapper for every entry, so data flows from document to captions to timed
 * thumbnails to the final document.
 */
package com.brightcove.player.mediacontroller;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.brightcove.player.captioning.BrightcoveClosedCaption;
import com.brightcove.player.model.WebVTTDocument;
import com.brightcove.player.util.Objects;
import com.brightcove.player.util.functional.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a {@link WebVTTDocument} into a {@link ThumbnailDocument}.
 */
final class WebVTTMapper implements Function<WebVTTDocument, ThumbnailDocument> {

    @NonNull
    private final ThumbnailDocumentCreator mThumbnailDocumentCreator;
    @NonNull
    private final BrightcoveClosedCaptionListMapper mBrightcoveClosedCaptionListMapper;

    WebVTTMapper(@NonNull ThumbnailDocumentCreator thumbnailDocumentCreator) {
        // A null creator fails here at construction, so apply never needs to check it.
        mThumbnailDocumentCreator = (ThumbnailDocumentCreator)
            Objects.requireNonNull(thumbnailDocumentCreator, "ThumbnailDocumentCreator cannot be null");
        mBrightcoveClosedCaptionListMapper = new BrightcoveClosedCaptionListMapper();
    }

    @Override
    @NonNull
    public ThumbnailDocument apply(@NonNull WebVTTDocument webVTTDocument) {
        List<BrightcoveClosedCaption> brightcoveClosedCaptionList = webVTTDocument.getCaptions();
        // An empty caption list yields an empty thumbnail list, which still goes to the creator.
        List<TimedThumbnail> timedThumbnailList = mBrightcoveClosedCaptionListMapper.apply(brightcoveClosedCaptionList);
        return mThumbnailDocumentCreator.createThumbnailDocument(timedThumbnailList);
    }

    static class BrightcoveClosedCaptionListMapper
            implements Function<List<BrightcoveClosedCaption>, List<TimedThumbnail>> {

        @NonNull
        private final BrightcoveClosedCaptionMapper mBrightcoveClosedCaptionMapper;

        BrightcoveClosedCaptionListMapper() {
            mBrightcoveClosedCaptionMapper = new BrightcoveClosedCaptionMapper();
        }

        @Override
        @NonNull
        public List<TimedThumbnail> apply(@NonNull List<BrightcoveClosedCaption> brightcoveClosedCaptionList) {
            final List<TimedThumbnail> timedThumbnailList = new ArrayList<>();
            // Mapping is one-to-one and keeps order: the i-th caption becomes the i-th
            // TimedThumbnail, with none skipped or merged.
            for (BrightcoveClosedCaption brightcoveClosedCaption : brightcoveClosedCaptionList) {
                timedThumbnailList.add(mBrightcoveClosedCaptionMapper.apply(brightcoveClosedCaption));
            }
            return timedThumbnailList;
        }
    }

    private static class BrightcoveClosedCaptionMapper
            implements Function<BrightcoveClosedCaption, TimedThumbnail> {

        @Override
        @NonNull
        public TimedThumbnail apply(@NonNull BrightcoveClosedCaption brightcoveClosedCaption) {
            // The caption text is read as the thumbnail's image location; Uri.parse does not
            // validate it.
            Uri uri = Uri.parse(brightcoveClosedCaption.getCaption());
            // Begin and end times are passed through unchanged, with no check that begin precedes
            // end.
            long startTime = brightcoveClosedCaption.getBeginTimeLong();
            long endTime = brightcoveClosedCaption.getEndTimeLong();
            return new TimedThumbnail(startTime, endTime, uri);
        }
    }
}

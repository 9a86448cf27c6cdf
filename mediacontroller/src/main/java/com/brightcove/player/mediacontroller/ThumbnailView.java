package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ThumbnailView presents a thumbnail image in preview scrubbing.
 */
public class ThumbnailView extends FrameLayout {

    private static final int DEFAULT_THUMBNAIL_HEIGHT_DP = 90;
    private static final int DEFAULT_THUMBNAIL_WIDTH_DP = 160;
    @NonNull
    private ImageView mImageView;
    private int mHeight;
    private int mWidth;

    /**
     * Constructs a ThumbnailView with the given context.
     *
     * @param context A Context object used to access application assets.
     */
    public ThumbnailView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Constructs a ThumbnailView with the given context and attributes.
     *
     * @param context A Context object used to access application assets.
     * @param attrs  An AttributeSet passed to our parent.
     */
    public ThumbnailView(
        @NonNull Context context,
        @Nullable AttributeSet attrs
    ) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a ThumbnailView with the given context and attributes.
     *
     * @param context A Context object used to access application assets.
     * @param attrs An AttributeSet passed to our parent.
     * @param defStyle The default style to apply to this view. If 0, no style
     *        will be applied (beyond what's included in the theme). This may
     *        either be an attribute resource, whose value will be retrieved
     *        from the current theme, or an explicit style resource.
     *
     * @see android.R.styleable#Theme
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet, int)
     */
    public ThumbnailView(
        @NonNull Context context,
        @Nullable AttributeSet attrs,
        int defStyle
    ) {
        super(context, attrs, defStyle);

        int thumbnailLayoutId;

        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        // Rounded pixel defaults; for example, at density 2.0, 90 dp becomes 180 px and 160 dp
        // becomes 320 px.
        int defaultThumbnailHeight = dpToPx(density, DEFAULT_THUMBNAIL_HEIGHT_DP);
        int defaultThumbnailWidth = dpToPx(density, DEFAULT_THUMBNAIL_WIDTH_DP);

        // Values come from the XML attributes, then defStyle, then the pixel defaults above.
        TypedArray attributes = context.getTheme()
            .obtainStyledAttributes(attrs, R.styleable.ThumbnailView, defStyle, 0);

        try {
            thumbnailLayoutId = attributes.getResourceId(
                R.styleable.ThumbnailView_thumbnail_view_layout_id,
                R.layout.thumbnail_view
            );

            mHeight = attributes.getDimensionPixelSize(
                R.styleable.ThumbnailView_thumbnail_view_height,
                defaultThumbnailHeight
            );

            mWidth = attributes.getDimensionPixelSize(
                R.styleable.ThumbnailView_thumbnail_view_width,
                defaultThumbnailWidth
            );

        } finally {
            // TypedArray must be recycled even if reading an attribute throws, so it sits in
            // finally.
            attributes.recycle();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is attached to this view; a custom layout must contain an ImageView with the
        // thumbnail_image_view id.
        View thumbnailView = layoutInflater.inflate(thumbnailLayoutId, this);
        mImageView = thumbnailView.findViewById(R.id.thumbnail_image_view);

        // Failing here keeps mImageView non-null for getImageView and resetImageView.
        if (mImageView == null) {
            throw new IllegalStateException("There is no image view in the Thumbnail View");
        }
    }

    /**
     * Returns the {@link ImageView} which holds the could-be-shown preview thumbnail.
     *
     * @return the image view to show the thumbnail
     */
    @NonNull
    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Resets the {@link ImageView} image to a transparent one.
     */
    public void resetImageView() {
        // A transparent resource clears the frame without removing the ImageView, so its size and
        // position are kept.
        mImageView.setImageResource(android.R.color.transparent);
    }

    int getThumbnailHeight() {
        return mHeight;
    }

    int getThumbnailWidth() {
        return mWidth;
    }

    private static int dpToPx(float density, int dps) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        return (int) (dps * density + 0.5f);
    }
}

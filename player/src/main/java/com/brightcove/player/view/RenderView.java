package com.brightcove.player.view;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brightcove.player.model.Video;

/**
 * A view that a playback draws video into.
 */
public interface RenderView {

    /**
     * These signatures match View's methods, so a View subclass satisfies them without extra code.
     */
    Context getContext();

    void setProjectionFormat(Video.ProjectionFormat projectionFormat);

    /**
     * The surface to draw into, or null while none exists.
     */
    Surface getSurface();

    SurfaceHolder getHolder();

    /**
     * Forgets the video size.
     */
    void release();

    void setVisibility(int visibility);

    int getWidth();

    int getHeight();

    int getVideoWidth();

    int getVideoHeight();

    /**
     * The size is kept until release sets it back to 0.
     */
    void setVideoSize(int width, int height);
}

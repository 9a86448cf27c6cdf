/*
 * Renders video on a SurfaceView and tracks the surface's lifetime through its own holder
 * callback. When the surface is created it is stored, and if the direct parent is a BaseVideoView
 * that parent is told, so it can emit readyToPlay; destruction clears the stored surface. The
 * video size is only stored here: setVideoSize sets it and release resets it to 0.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewParent;

import com.brightcove.player.model.Video;

/**
 * A {@link SurfaceView} render target; a hosting {@link BaseVideoView} emits readyToPlay when its
 * surface is created.
 */
public class BrightcoveSurfaceView extends SurfaceView implements RenderView, SurfaceHolder.Callback {

    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private Video.ProjectionFormat projectionFormat = Video.ProjectionFormat.NORMAL;

    public BrightcoveSurfaceView(Context context) {
        super(context);
        // Without this registration, surface would stay null and readyToPlay would never be
        // triggered from here.
        getHolder().addCallback(this);
    }

    @Override
    public void setProjectionFormat(Video.ProjectionFormat projectionFormat) {
        this.projectionFormat = projectionFormat;
    }

    /**
     * The surface, non-null only between surfaceCreated and surfaceDestroyed.
     */
    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void release() {
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        // The host emits readyToPlay, which a playback waiting for a surface listens to.
        ViewParent parent = getParent();
        // Any other parent, or no parent, means this callback triggers no readyToPlay.
        if (parent instanceof BaseVideoView) {
            ((BaseVideoView) parent).onSurfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }
}

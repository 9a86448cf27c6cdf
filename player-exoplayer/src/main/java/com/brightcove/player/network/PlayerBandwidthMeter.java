/*
 * Passes bandwidth estimates and event-listener registration straight to the current delegate, and
 * forwards each transfer callback to the delegate's own transfer listener after adding network
 * bytes to a running total. The delegate field is volatile, so a replacement made on one thread is
 * seen by loader threads that call the transfer callbacks. The byte total grows until
 * resetTotalBytesTransferred is called.
 */
package com.brightcove.player.network;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The player's bandwidth meter: estimates come from a replaceable delegate (media3's
 * DefaultBandwidthMeter unless set), and it counts the bytes loaded over the network.
 * <p>
 * It is itself the transfer listener handed to the data sources (by the HTTP factory, the
 * MultiDataSource and {@link #getTransferListener()}). A data source adds one listener object
 * only once, so each transfer is counted and forwarded once.
 */
@OptIn(markerClass = UnstableApi.class)
public class PlayerBandwidthMeter implements BandwidthMeter, TransferListener {

    private final Handler eventHandler;
    private final BandwidthMeter.EventListener eventListener;
    /**
     * Atomic so that byte counts reported from different loader threads add up without a lock.
     */
    private final AtomicLong totalBytesTransferred = new AtomicLong();
    private volatile BandwidthMeter delegate;

    public PlayerBandwidthMeter(Context context, Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        // The default delegate is installed through setDelegate, so the constructor's listener is
        // registered on it from the start.
        setDelegate(new DefaultBandwidthMeter.Builder(context).build());
    }

    public BandwidthMeter getDelegate() {
        return delegate;
    }

    /**
     * Replaces the delegate; the constructor's listener moves to the new one.
     */
    public void setDelegate(BandwidthMeter bandwidthMeter) {
        // On the constructor's call the delegate is still null; afterwards the listener is taken
        // off the old delegate so it no longer gets that meter's events.
        if (delegate != null && eventListener != null) {
            delegate.removeEventListener(eventListener);
        }
        delegate = bandwidthMeter;
        if (eventListener != null) {
            // Only the constructor's listener moves; listeners added through addEventListener stay
            // on whichever delegate was current when they were added.
            delegate.addEventListener(eventHandler, eventListener);
        }
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred.get();
    }

    /**
     * Sets the total back to zero; bytes counted after this start from zero again.
     */
    public void resetTotalBytesTransferred() {
        totalBytesTransferred.set(0);
    }

    @Override
    public long getBitrateEstimate() {
        return delegate.getBitrateEstimate();
    }

    @Override
    public long getTimeToFirstByteEstimateUs() {
        return delegate.getTimeToFirstByteEstimateUs();
    }

    @Nullable
    @Override
    public TransferListener getTransferListener() {
        // Returns this rather than the delegate's listener, so every transfer event passes through
        // the byte counter before the delegate sees it.
        return this;
    }

    @Override
    public void addEventListener(@NonNull Handler eventHandler, @NonNull BandwidthMeter.EventListener eventListener) {
        // Registers on the current delegate only; a later setDelegate leaves this listener on the
        // old one.
        delegate.addEventListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(@NonNull BandwidthMeter.EventListener eventListener) {
        delegate.removeEventListener(eventListener);
    }

    @Override
    public void onTransferInitializing(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
        // The delegate is read anew on each callback, so after setDelegate the following callbacks
        // of a transfer go to the new delegate.
        TransferListener listener = delegate.getTransferListener();
        if (listener != null) {
            listener.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
        TransferListener listener = delegate.getTransferListener();
        if (listener != null) {
            listener.onTransferStart(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onBytesTransferred(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork,
                                   int bytesTransferred) {
        // Only network reads count: with isNetwork false (for example a local file) the callback
        // is still forwarded but the total stays unchanged. Three network callbacks of 16384 bytes
        // add 49152.
        if (isNetwork) {
            totalBytesTransferred.addAndGet(bytesTransferred);
        }
        TransferListener listener = delegate.getTransferListener();
        // The delegate may have no transfer listener; then only the counter sees the bytes.
        if (listener != null) {
            listener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    @Override
    public void onTransferEnd(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
        TransferListener listener = delegate.getTransferListener();
        if (listener != null) {
            listener.onTransferEnd(source, dataSpec, isNetwork);
        }
    }
}

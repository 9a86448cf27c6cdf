package com.brightcove.player.store;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.model.Video;

/**
 * Declares an interface for data storage.
 */
public interface MediaStore {

    /**
     * Returns the size of the store in bytes.
     */
    long getFileSize();

    /**
     * Compact the store.
     */
    boolean compact();

    /**
     * Reloads the entity.
     *
     * @param entity the entity to be refreshed
     * @param <E>    the entity type
     * @return a non null refreshed entity if the entity did not exist, the same instance is returned if the entity
     * was successfully refreshed, null is returned if refresh failed
     */
    @Nullable
    <E extends IdentifiableEntity> E refreshEntity(@Nullable final E entity);

    /**
     * On store created callback to be called during the {@link io.requery.sql.SchemaModifier#createTables(TableCreationMode)}.
     *
     * @param version the store version being created
     */
    void onCreated(int version);

    /**
     * On store upgraded callback to be called during the {@link io.requery.sql.SchemaModifier#updateTables()}.
     *
     * @param oldVersion the old store version before update
     * @param newVersion the current store version being updated to
     */
    void onUpgraded(final int oldVersion, final int newVersion);

    /**
     * Saves an entity.
     *
     * @param object the entity to be saved
     * @param <T>    the entity type
     * @throws IllegalArgumentException if the object is not identifiable
     */
    <T extends IdentifiableEntity> T saveEntity(@NonNull final T object);

    /**
     * Deletes an entity. <code>true</code> is returned if the entity already had been deleted and <code>false</code>
     * is returned if not deleted.
     *
     * @param object the entity to be deleted
     */
    boolean deleteEntity(@Nullable final IdentifiableEntity object);

    /**
     * Saves the video for offline use; the annotations mark that the license key set id and expiry
     * date may be set on the given video. A non-null entity is always returned.
     */
    @Video.CanSetLicenseKeySetId
    @Video.CanSetLicenseExpiryDate
    @NonNull
    <T extends IdentifiableEntity> T saveOfflineVideo(final Video video);

    /**
     * Stores only the license data of an offline video; the video must not be null and the result
     * is never null.
     */
    @Video.CanSetLicenseKeySetId
    @Video.CanSetLicenseExpiryDate
    @NonNull
    <T extends IdentifiableEntity> T saveOfflineLicense(@NonNull final Video video);

    /**
     * Finds a {@link DownloadedVideoEntity} in this store for the currently serving account.
     *
     * @param videoId the id of the video to be found
     * @return a {@link DownloadedVideoEntity} representing the offline video or null if not found
     */
    @Nullable
    <T extends IdentifiableEntity> T findOfflineVideo(@NonNull final String videoId);

    /**
     * Deletes an {@link DownloadedVideoEntity} from the store for the currently serving account.
     *
     * @param videoId the id of the video to be deleted
     * @return <code>true</code> if the entity already had been deleted and <code>false</code> if not deleted
     */
    boolean deleteOfflineVideo(@NonNull final String videoId);

    /**
     * Finds offline asset video <code>Uri</code> for a {@link DownloadedAssetEntity}
     * in this store for the currently serving account.
     *
     * @param thumbnailUri the thumbnail uri of the offline asset
     * @return a <code>Uri</code> representing the offline asset URI or null if not found
     */
    @Nullable
    Uri findOfflineAssetUri(@Nullable final Uri thumbnailUri);
}

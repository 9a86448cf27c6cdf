package com.brightcove.player.store;

import androidx.annotation.NonNull;

import io.requery.Persistable;
import io.requery.query.Expression;
import io.requery.query.LogicalCondition;

/**
 * E is the implementing entity type and T is the type of its key; getKey must never return null.
 */
public interface IdentifiableEntity<E extends IdentifiableEntity, T> extends Persistable {
    /**
     * Get entity id from the model class
     */
    @NonNull
    T getKey();

    /**
     * Match id for given key
     */
    LogicalCondition<? extends Expression<T>, ?> getIdentityCondition(T key);

    /**
     * Match id for given key in this implementation
     *
     * @return LogicalCondition
     */
    LogicalCondition<? extends Expression<T>, ?> getIdentityCondition();
}

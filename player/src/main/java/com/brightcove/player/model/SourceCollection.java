/*
 * Pairs a set of sources with one delivery type, and keeps the given set itself rather than a
 * copy.
 */
package com.brightcove.player.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sources of a video that share a delivery type.
 */
public class SourceCollection {

    private final Set<Source> sources;
    private final DeliveryType deliveryType;

    public SourceCollection(Set<Source> sources, DeliveryType deliveryType) {
        // A null set becomes an empty LinkedHashSet, so getSources never returns null.
        this.sources = sources == null ? new LinkedHashSet<>() : sources;
        this.deliveryType = deliveryType;
    }

    public Set<Source> getSources() {
        return sources;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }
}

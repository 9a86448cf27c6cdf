/*
 * Stores a map of serializable keys and values as one JSON string column and reads it back; a null
 * map is stored as null, and null or empty text reads back as an empty read-only map.
 */
package com.brightcove.player.store;

import android.text.TextUtils;

import com.brightcove.player.util.Convert;

import io.requery.Converter;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class MapConverter<K extends Serializable, V extends Serializable> implements Converter<Map<K, V>, String> {

    @Override
    public Class<Map<K, V>> getMappedType() {
        // The raw cast is needed because Java has no generic class literal.
        return (Class) Collections.emptyMap().getClass();
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public Integer getPersistedSize() {
        // Null means no fixed column size.
        return null;
    }

    @Override
    public String convertToPersisted(Map<K, V> value) {
        return value == null ? null : Convert.toJsonString(value);
    }

    @Override
    public Map<K, V> convertToMapped(Class<? extends Map<K, V>> aClass, String value) {
        Map<K, V> map;

        if (TextUtils.isEmpty(value)) {
            map = Collections.emptyMap();
        } else {
            // Wrapped read-only so parsed maps behave like the empty case.
            map = Collections.unmodifiableMap(Convert.Lazy.UTC_GSON.fromJson(value, aClass));
        }

        return map;
    }
}

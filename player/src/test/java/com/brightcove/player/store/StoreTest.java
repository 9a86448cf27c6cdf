/*
 * Checks two persistence helpers: MapConverter serialising a map to JSON and back, and
 * BaseEntity's insert and update hooks stamping creation and modification times.
 */
package com.brightcove.player.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void mapConverterRoundTripsThroughJson() {
        MapConverter<String, String> converter = new MapConverter<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("BCOV-Auth", "token");
        String json = converter.convertToPersisted(headers);
        assertEquals("{\"BCOV-Auth\":\"token\"}", json);
        // convertToMapped takes the target map class; the raw cast gets HashMap.class past the
        // generic parameter, hence the suppressed warnings.
        assertEquals(headers, converter.convertToMapped((Class) HashMap.class, json));
        // An empty string converts to an empty map rather than failing.
        assertEquals(Collections.emptyMap(), converter.convertToMapped((Class) HashMap.class, ""));
    }

    @Test
    public void hooksSetTheTimestamps() throws InterruptedException {
        BaseEntity entity = new BaseEntity() {
        };
        long before = System.currentTimeMillis();
        entity.onBeforeInsert();
        // On insert the modified time equals the creation time.
        assertTrue(entity.createTime >= before && entity.getModifiedTime() == entity.createTime);
        // Sleeping 2 ms makes the update timestamp strictly later than the insert one at
        // millisecond resolution.
        Thread.sleep(2);
        entity.onBeforeUpdate();
        assertTrue(entity.updateTime > entity.createTime);
        assertEquals(entity.updateTime, entity.getModifiedTime());
    }
}

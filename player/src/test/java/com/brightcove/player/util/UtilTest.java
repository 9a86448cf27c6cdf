/*
 * Exercises several util classes under Robolectric: long-to-int narrowing, codec lookup for Dolby
 * Atmos, layout spec names and screen size, reflective field setting and caller-annotation checks,
 * and resource access through a static context.
 */
package com.brightcove.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.view.View.MeasureSpec;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Runtime retention is required for reflection to see the annotation on allowed().
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Allowed {
    }

    /**
     * One public and one private field, to show which ones setField can reach.
     */
    public static class Target {
        public String name;
        private String hidden;
    }

    @Test
    public void safeLongToIntKeepsIntRangeAndMarksTheRest() {
        assertEquals(Integer.MAX_VALUE, NumberUtil.safeLongToInt(Integer.MAX_VALUE));
        assertEquals(-7, NumberUtil.safeLongToInt(-7L));
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so it comes back as Integer.MIN_VALUE
        // instead of a wrapped value.
        assertEquals(Integer.MIN_VALUE, NumberUtil.safeLongToInt(3000000000L));
    }

    @Test
    public void codecUtilFindsAnAtmosDecoder() {
        // Registers a decoder for "audio/eac3-joc"; with it present, deviceHasDolbyAtmosSupport()
        // reports true.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.eac3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createAudioFormat("audio/eac3-joc", 48000, 2))
                        .build()).build());
        assertTrue(CodecUtil.getMediaCodecInfoList().stream().map(MediaCodecInfo::getName)
                .anyMatch("c2.eac3.decoder"::equals));
        assertTrue(CodecUtil.deviceHasDolbyAtmosSupport());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void layoutUtilNamesModesAndScreenSizes() {
        assertEquals("MeasureSpec.EXACTLY", LayoutUtil.getSpecMode(MeasureSpec.EXACTLY));
        // A spec that also carries a size of 10 is not a bare mode constant, so no name is
        // returned.
        assertNull(LayoutUtil.getSpecMode(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY)));
        // The xlarge qualifier makes the default context large; a context with a normal screen
        // layout is not.
        assertTrue(LayoutUtil.isLargeScreen(RuntimeEnvironment.getApplication()));
        Configuration small = new Configuration();
        small.screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        assertFalse(LayoutUtil.isLargeScreen(RuntimeEnvironment.getApplication()
                .createConfigurationContext(small)));
    }

    @Test
    public void reflectionUtilSetsPublicFieldsAndChecksTheCallersAnnotation() {
        Target target = new Target();
        assertTrue(ReflectionUtil.setField(target, "name", "x"));
        assertEquals("x", target.name);
        // A private field is refused with false rather than an exception.
        assertFalse(ReflectionUtil.setField(target, "hidden", "y"));
        allowed();
        // notAllowed() has no @Allowed, so the check throws with the supplied message.
        assertEquals("add @Allowed", assertThrows(UnsupportedOperationException.class,
                this::notAllowed).getMessage());
    }

    @Allowed
    private void allowed() {
        check();
    }

    private void notAllowed() {
        check();
    }

    private static void check() {
        // The annotation is looked up on the method that called check(), not on check() itself,
        // since only allowed() carries it.
        ReflectionUtil.assertCallerAnnotation(Allowed.class, "add @Allowed");
    }

    @Test
    public void contextUtilAnswersOnlyOnceSet() {
        // With no context set, lookups return null instead of throwing.
        ContextUtil.setContext(null);
        assertNull(ContextUtil.getResources());
        assertNull(ContextUtil.getString(android.R.string.ok));
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        assertEquals("Media playback", ContextUtil.getString(com.brightcove.player.R.string.brightcove_notification_channel));
        assertTrue(ContextUtil.getResources() != null);
    }
}

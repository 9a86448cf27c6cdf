package com.example.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.brightcove.player.view.BaseVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBoundToThePlayerViewOfItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseVideoView view = activity.findViewById(R.id.video_view);
        assertNotNull(view);
        assertSame(view, activity.getBaseVideoView());
        // The thumbnail component's media controller, with its seek bar, is inflated into the view.
        assertNotNull(view.findViewById(com.brightcove.player.mediacontroller.R.id.seek_bar));
        assertNotNull(activity.interactivityComponent);
    }
}

/*
 * Sends MiyingPlayback messages as the page would and checks how they move the activity in and out
 * of landscape fullscreen. Exit and back lock fullscreen until a stop arrives, and back finishes
 * the activity once fullscreen is not shown. The land qualifier starts the activity in a landscape
 * configuration, so here a playing message alone enters fullscreen.
 */
package com.elroro.video;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlaybackTest {
    private Launched app;

    @Before
    public void launch() throws Exception {
        app = new Launched();
    }

    @Test
    public void playbackMessagesFromTheSiteDriveFullscreen() {
        // Neither a subframe of the site nor another origin's main frame is obeyed.
        app.post(Launched.SITE, false, Launched.PLAYING);
        app.post("https://other.example", true, Launched.PLAYING);
        assertNotEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());

        app.post(Launched.SITE, true, Launched.PLAYING);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        assertTrue(app.web.getLastEvaluatedJavascript().contains("{detail:{active:true}}"));

        // exit leaves fullscreen and locks it.
        app.post(Launched.SITE, true, "{\"exit\":true}");
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
        app.post(Launched.SITE, true, Launched.PLAYING);
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());

        // A stop unlocks, so playing again enters; a stop in fullscreen exits.
        app.post(Launched.SITE, true, "{\"active\":false}");
        app.post(Launched.SITE, true, Launched.PLAYING);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        // A message without active counts as a stop, so while in fullscreen it exits.
        app.post(Launched.SITE, true, "{}");
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
        assertTrue(app.web.getLastEvaluatedJavascript().contains("{detail:{active:false}}"));
    }

    @Test
    public void backLeavesFullscreenAndLocksItElseLeavesTheApp() {
        app.post(Launched.SITE, true, Launched.PLAYING);
        // In fullscreen, back only exits and locks: the activity keeps running.
        app.activity.onBackPressed();
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
        assertFalse(app.activity.isFinishing());
        app.post(Launched.SITE, true, Launched.PLAYING);
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());

        // With fullscreen gone, back falls through to the normal behaviour and finishes the
        // activity.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }
}

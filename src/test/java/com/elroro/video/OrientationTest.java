/*
 * Checks that accelerometer readings, sent while the site reports playback, move the app into and
 * out of landscape fullscreen. Portrait readings exit without locking, and a paused activity
 * ignores the sensor. Without an accelerometer, a landscape configuration change enters fullscreen
 * instead.
 */
package com.elroro.video;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** Gravity as the accelerometer reads it with the device at these degrees (-1: flat). */
    private void hold(int degrees) {
        // At 0° gravity lies along +y (upright), at 90° along -x, at 180° along -y and at 270°
        // along +x. A negative angle puts all of gravity on z, as when the device lies flat.
        double angle = Math.toRadians(degrees);
        float[] values = degrees < 0 ? new float[] {0, 0, 9.8f}
                : new float[] {(float) (-9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)), 0};
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(values).setTimestamp(1).build());
    }

    @Test
    public void sensorAnglesWhilePlayingEnterAndLeaveFullscreen() throws Exception {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        sensors.addSensor(accelerometer);
        Launched app = new Launched();
        app.post(Launched.SITE, true, Launched.PLAYING);

        hold(90);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        // Going flat and then to 45° does not leave fullscreen: neither reading counts as
        // portrait.
        hold(-1);
        hold(45);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        // Upright portrait leaves fullscreen, and the app returns to SENSOR.
        hold(0);
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
        // Portrait doesn't lock: turning back enters again.
        hold(270);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        hold(180);
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());

        // While paused the sensor reading has no effect, so fullscreen is entered only after
        // resume.
        app.controller.pause();
        hold(90);
        assertEquals(SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
        app.controller.resume();
        // 100° is near enough to landscape to enter again.
        hold(100);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
    }

    @Test
    public void withoutASensorALandscapeConfigurationEntersFullscreen() throws Exception {
        Launched app = new Launched();
        app.post(Launched.SITE, true, Launched.PLAYING);
        // Playing alone does not enter fullscreen when no sensor has reported a landscape hold.
        assertNotEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        app.controller.configurationChange(Launched.landscape(app.activity));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
    }
}

package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

/**
 * Stand-in for the home screen: starts the app's launcher activity as Android does. Run alone, it
 * starts the app, gives its window focus, lets 7 s of its main looper pass and prints the app's
 * log (tag MiyingBoot).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the whole launch lifecycle synchronously on the test thread, where Android
        // would start the activity through the system.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch().windowFocusChanged(true).get();
        System.out.println("launched " + activity.getClass().getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiyingBoot")) {
            System.out.println(item.msg);
        }
    }
}

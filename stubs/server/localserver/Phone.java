/*
 * Stand-in, not part of the app: the phone of the README's start command. Under Robolectric
 * (entered through its JUnit runner) it starts the local server, points the app at it
 * (LocalServer.PROPERTY), then, as a launcher does, starts the activity that the app's manifest
 * names for MAIN/LAUNCHER, waits until the start's config fetch is answered and the screen has
 * settled, and prints the texts the screen shows, view by view.
 *
 * Run: java -cp <test class path> localserver.Phone [port]
 */
package localserver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class Phone {

    public static void main(String[] args) throws Exception {
        System.setProperty("phone.port", args.length > 0 ? args[0] : "8080");
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        LocalServer server = LocalServer.start(Integer.parseInt(System.getProperty("phone.port")));
        System.setProperty(LocalServer.PROPERTY, server.url());
        System.out.println("Local server on " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application " + app.getClass().getName() + ", launcher " + intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        long end = System.currentTimeMillis() + 20_000;
        while (server.received().stream().noneMatch(r -> r.host.equals(ConfigHost.NAME))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no config fetch at start");
            settle(100);
        }
        settle(3000);
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), new Rect());
        server.close();
    }

    /** Lets the main thread run for about millis while other threads work. */
    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts of the views on screen, in layout order. */
    private static void print(View view, Rect rect) {
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), rect);
        }
    }
}

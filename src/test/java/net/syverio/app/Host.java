package net.syverio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import net.syverio.app.ui.MainActivity;
import net.syverio.app.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * Plays the Android system for the tests and the start: it runs the backend replacement, binds and
 * starts the app's services, and opens the screens that the app starts.
 */
public final class Host {
    public static BackendServer backend;
    public static VpnStateService vpnState;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    /** Starts the backend replacement and makes VpnStateService bindable, as the system does. */
    public static void setUp() {
        backend = BackendServer.start(Uri.parse(app().getString(R.string.api_base_url)).getPort());
        vpnState = Robolectric.buildService(VpnStateService.class).create().get();
        shadowApp().setComponentNameAndServiceForBindService(
                new ComponentName(app(), VpnStateService.class), vpnState.onBind(null));
    }

    public static void tearDown() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Runs the main looper, starts requested services and lets background work go on until done. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the looper and the background tasks run for a while. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Starts each service the app asked for, as the system would. */
    static void startServices() {
        Intent intent;
        while ((intent = shadowApp().getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && CharonVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(CharonVpnService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The intent of the next screen the app started, if it is of that class. */
    public static Intent started(Class<? extends Activity> screen) {
        Intent next = shadowApp().peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(screen.getName())) {
            return next;
        }
        return null;
    }

    /** Waits for the app to start that screen and opens it. */
    public static <T extends Activity> T open(Class<T> screen, long timeoutMs) {
        if (!waitFor(() -> started(screen) != null, timeoutMs)) {
            return null;
        }
        Intent intent = shadowApp().getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the app from its launcher screen and opens the main screen once the splash starts it. */
    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), SplashActivity.class.getName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return open(MainActivity.class, 20000);
    }
}

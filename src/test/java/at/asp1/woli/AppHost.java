/*
 * Drives the app in tests the way Android would. It creates WolisService with the interface
 * preference set to v0 and registers the service's binder so the main screen's bind request
 * reaches it. It feeds connectivity changes to the app as broadcasts and builds the main activity.
 * Order matters: createService must come before main, because the binder is only registered there,
 * and wifi or offline only make sense once the service exists. Each step idles the main looper so
 * posted work has run before the caller asserts. The static helpers store items whose IDs the
 * command tests name, and poll a condition while idling the looper.
 */
package at.asp1.woli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the app: creates WolisService, hands it the network state (the
 * test host v0, 10.77.0.1, as wifi) and binds the main screen to it.
 */
class AppHost {
    /**
     * The app's own address on interface v0; peers send their commands to it.
     */
    static final String APP_ADDRESS = "10.77.0.1";
    /**
     * Local address the test peers bind their sockets to, so answers from the app are expected to
     * arrive there.
     */
    static final String PEER_ADDRESS = "10.77.0.2";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<WolisService> service;
    ActivityController<WoliActivity> main;

    /**
     * Tests and WoliActivity share this preferences file, so values committed before start are
     * what the service and screen read.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(WoliActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The service alone, before any network. */
    AppHost createService() {
        // Committed before create() so the preference is already in place when the service's
        // onCreate runs.
        prefs().edit().putString("Interface", "v0").commit();
        service = Robolectric.buildService(WolisService.class).create();
        // Robolectric does not bind services by itself; registering the binder here is what lets
        // the activity's bindService reach this service instance, so main() must follow
        // createService().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WolisService.class), service.get().onBind(new Intent(app, WolisService.class)));
        return this;
    }

    /** The main screen, bound to the service. */
    AppHost main() {
        main = Robolectric.buildActivity(WoliActivity.class).setup();
        // Runs the connection callback and other work posted during setup, so the screen is bound
        // when this returns.
        ShadowLooper.idleMainLooper();
        return this;
    }

    AppHost start() {
        return createService().main();
    }

    /** The active network becomes the wifi network ssid, as the connectivity broadcast tells. */
    AppHost wifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network and the wifi connection info are both set before the broadcast, so a
        // receiver sees a consistent state whichever one it queries.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return networkChanged();
    }

    AppHost offline() {
        // A null active network is how the shadow reports no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return networkChanged();
    }

    private AppHost networkChanged() {
        // Changing the shadow state alone is not announced to the app; this broadcast is what
        // tells its receivers the network changed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** Service and main screen on the wifi network, then Start WOLi from the menu. */
    AppHost startWoli() {
        createService().wifi("Office").main();
        // Start goes through the menu as a user would; the state changes asynchronously, hence the
        // wait.
        shadowOf(main.get()).clickMenuItem(R.id.WoliStart);
        if (!waitFor(() -> service().getWoliState())) {
            throw new AssertionError("WOLi did not start");
        }
        return this;
    }

    WolisService service() {
        return service.get();
    }

    WoliActivity activity() {
        return main.get();
    }

    void stop() {
        // Does nothing when createService never ran, so an @After method can call it
        // unconditionally.
        if (service != null) {
            service.destroy();
        }
    }

    /** Stores one item in each list that the commands name by ID, and installs the launched app. */
    static void storeItems() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHandler db = new DatabaseHandler(app);
        // IDs match the numbers the command tests send: notification 3, speech 4, alert 5, browse
        // item 6 and launcher entry 2.
        NotificationItem bell = new NotificationItem();
        bell.ID = 3;
        bell.title = "Bell";
        bell.message = "Front door";
        bell.icon = 1;
        bell.feedback = "//rang";
        db.setNotifications(new ArrayList<>(List.of(bell)));
        db.setAlerts(new ArrayList<>(List.of(new AlertItem(5, "Fire", "Smoke in the kitchen", 2, 0, "//fire ok", "//fire action"))));
        db.setSpeech(new ArrayList<>(List.of(new SpeakItem(4, "Dinner is ready"))));
        db.setBrowse(new ArrayList<>(List.of(new BrowseItem(6, "http://10.77.0.2/cam"))));
        db.setLauncher(new ArrayList<>(List.of(new LauncherItem(2, "com.example.player"))));
        db.close();
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        // Registers the activity with a MAIN/LAUNCHER filter so a launcher query for the package
        // name can resolve it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        } catch (Exception e) {
            // The shadow's method declares a checked exception, which is rethrown unchecked so
            // storeItems needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        // Polls for at most ten seconds of wall time; passing () -> true just idles the looper
        // once and returns true.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check means posted work has run when the condition is tested.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short sleep gives the service's background threads time to make progress
                // between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false.
                return false;
            }
        }
        return false;
    }
}

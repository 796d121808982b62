package at.asp1.woli;

import static at.asp1.woli.AppHost.PEER_ADDRESS;
import static at.asp1.woli.AppHost.prefs;
import static at.asp1.woli.AppHost.waitFor;
import static at.asp1.woli.NetworkTest.ipPrefs;
import static at.asp1.woli.NetworkTest.notifications;
import static at.asp1.woli.NetworkTest.notified;
import static at.asp1.woli.NetworkTest.readAll;
import static at.asp1.woli.NetworkTest.sentIntents;
import static at.asp1.woli.NetworkTest.udpItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Alerts, notification feedback and actions, the intent API, the log viewer, the browser and boot. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private AppHost host;

    @After
    public void stopService() {
        if (host != null) {
            host.stop();
        }
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The log viewer shows, filters, shares, exports, reloads, clears and switches logging. */
    @Test
    public void logViewer() throws Exception {
        host = new AppHost().start();
        host.service().wLog.log("Test", "door opened", 0);
        WoliActivity main = host.activity();
        shadowOf(main).clickMenuItem(R.id.action_LogViewer);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<LogViewer> shown = Robolectric.buildActivity(LogViewer.class, started.intent).setup();
        LogViewer viewer = shown.get();
        ListView lines = viewer.findViewById(R.id.LogView);
        assertEquals(host.service().wLog.getLog().size(), lines.getAdapter().getCount());

        shadowOf(viewer).clickMenuItem(R.id.filter);
        ShadowLooper.idleMainLooper();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.FilterText)).setText("door");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("WOLi log - filtered", viewer.getTitle().toString());
        shadowOf(viewer).clickMenuItem(R.id.filter);
        ShadowLooper.idleMainLooper();
        AlertDialog open = (AlertDialog) ShadowDialog.getLatestDialog();
        shown.pause().stop().start().resume();
        assertEquals(1, lines.getAdapter().getCount());
        open.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(host.service().wLog.getLog().size(), lines.getAdapter().getCount());
        shadowOf(viewer).clickMenuItem(R.id.filter);
        ShadowLooper.idleMainLooper();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.FilterText)).setText("door");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        shadowOf(viewer).clickMenuItem(R.id.share);
        Intent chooser = nextActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("door opened"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(viewer).clickMenuItem(R.id.export);
        File file = new File(Environment.getExternalStorageDirectory(), "WOLiLog.txt");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(waitFor(file::exists));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(shadowOf(viewer).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != again && file.exists()));
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("door opened"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(viewer).clickMenuItem(R.id.export);
        assertTrue(waitFor(() -> "Export WOLi-Log failed".equals(ShadowToast.getTextOfLatestToast())));

        shadowOf(viewer).clickMenuItem(R.id.update);
        assertTrue(viewer.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("door", started.intent.getStringExtra("FILTERTEXT"));
        viewer = Robolectric.buildActivity(LogViewer.class, started.intent).setup().get();
        assertEquals(1, ((ListView) viewer.findViewById(R.id.LogView)).getAdapter().getCount());

        shadowOf(viewer).clickMenuItem(R.id.clear);
        ShadowLooper.idleMainLooper();
        assertFalse(host.service().wLog.getLog().toString().contains("door opened"));

        viewer = Robolectric.buildActivity(LogViewer.class, started.intent).setup().get();
        for (int i = 0; i < 1000; i++) {
            host.service().wLog.log("Test", "line " + i, 0);
        }
        shadowOf(viewer).clickMenuItem(R.id.disable);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("WoliLOG", true));
        assertFalse(host.service().wLog.enabled);
        host.service().wLog.log("Test", "while off", 0);
        shadowOf(viewer).clickMenuItem(R.id.enable);
        ShadowLooper.idleMainLooper();
        assertTrue(host.service().wLog.enabled);
        host.service().wLog.log("Test", "on again", 0);
        assertEquals(1, host.service().wLog.getLog().size());

        LogViewer empty = Robolectric.buildActivity(LogViewer.class).setup().get();
        shadowOf(empty).clickMenuItem(R.id.share);
        assertEquals("", nextActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getName().startsWith(WolisService.class.getName())
                    && (receiver.intentFilter.hasAction(WolisService.CLEARLOG) || receiver.intentFilter.hasAction(WolisService.WOLISTATUS))) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    private static AlertDialog alertScreen(Intent started) {
        assertEquals(AlertActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasFileDescriptors());
        Robolectric.buildActivity(AlertActivity.class, started).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** An alert's OK, Action and Cancel send its feedback or action and end its notification. */
    @Test
    public void alertButtonsSendFeedback() throws Exception {
        ipPrefs(47110).putBoolean("useTCP", true).putBoolean("isallowAlert", true)
                .putBoolean("WoliBrowser", true).putBoolean("isallowBrowser", true).putBoolean("isallowLauncher", true).commit();
        udpItems(new UDPItem(0, "Alert", "alert:"));
        AppHost.storeItems();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.setAlerts(new ArrayList<>(Arrays.asList(
                new AlertItem(5, "Fire", "Smoke", 2, 0, "//fire ok", "::U:http://10.77.0.2/cam"),
                new AlertItem(6, "Door", "Open", 1, 0, "::L:2", "::S:door seen"),
                new AlertItem(7, "Note", "Nothing to answer", 0, 0, "", ""))));
        db.close();
        host = new AppHost().startWoli();
        try (NetworkTest.UdpPeer peer = new NetworkTest.UdpPeer(47110); ServerSocket tcpPeer = new ServerSocket()) {
            tcpPeer.bind(new InetSocketAddress(PEER_ADDRESS, 47110));
            tcpPeer.setSoTimeout(10000);
            try (Socket client = new Socket()) {
                client.bind(new InetSocketAddress(PEER_ADDRESS, 0));
                client.connect(new InetSocketAddress(AppHost.APP_ADDRESS, 47110), 5000);
            }
            assertEquals("\n", readAll(tcpPeer));
            peer.send("wolido:alert:5");
            assertTrue(waitFor(() -> notified("ALERT: Fire")));
            Intent fire = nextActivity();
            assertFalse(fire.hasFileDescriptors());
            ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class, fire).setup();
            AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
            screen.pause().resume();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertFalse(first.isShowing());
            assertTrue(alert.isShowing());
            press(alert, DialogInterface.BUTTON_POSITIVE);
            assertEquals(Arrays.asList("fire ok"), peer.receive());
            assertEquals("fire ok\n", readAll(tcpPeer));
            assertTrue(waitFor(() -> !notified("ALERT: Fire")));

            peer.send("wolido:alert:5");
            assertTrue(waitFor(() -> notified("ALERT: Fire")));
            press(alertScreen(nextActivity()), DialogInterface.BUTTON_NEUTRAL);
            assertEquals("http://10.77.0.2/cam", nextActivity().getStringExtra("URL"));

            peer.send("wolido:alert:6");
            assertTrue(waitFor(() -> notified("ALERT: Door")));
            alert = alertScreen(nextActivity());
            press(alert, DialogInterface.BUTTON_POSITIVE);
            assertEquals("com.example.player.Main", nextActivity().getComponent().getClassName());
            peer.send("wolido:alert:6");
            assertTrue(waitFor(() -> notified("ALERT: Door")));
            press(alertScreen(nextActivity()), DialogInterface.BUTTON_NEUTRAL);
            assertEquals(Arrays.asList("door seen"), sentIntents());

            peer.send("wolido:alert:7");
            assertTrue(waitFor(() -> notified("ALERT: Note")));
            alert = alertScreen(nextActivity());
            assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            press(alert, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(waitFor(() -> !notified("ALERT: Note")));
            assertTrue(peer.receive().isEmpty());
        }
    }

    /** A click on a notification sends its feedback. */
    @Test
    public void notificationClickSendsFeedback() throws Exception {
        ipPrefs(47120).putBoolean("isallowNotify", true).commit();
        udpItems(new UDPItem(0, "Notify", "note:"));
        AppHost.storeItems();
        host = new AppHost().startWoli();
        try (NetworkTest.UdpPeer peer = new NetworkTest.UdpPeer(47120)) {
            peer.send("wolido:note:3");
            assertTrue(waitFor(() -> notified("Bell")));
            for (Notification n : notifications()) {
                if ("Bell".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    n.contentIntent.send();
                }
            }
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("rang"), peer.receive());
        }
    }

    /** With Actions on, the running WOLi's notification carries the action buttons, each runs its action. */
    @Test
    public void notificationActionsRun() throws Exception {
        ipPrefs(47130).putBoolean("useACK", false).putBoolean("isallowActions", true).putBoolean("WoliBrowser", true).commit();
        AppHost.storeItems();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.setActions(new ArrayList<>(Arrays.asList(new ActionItem(1, "Fire", 8, 1, "5"),
                new ActionItem(2, "Camera", 6, 2, "http://10.77.0.2/cam"), new ActionItem(3, "Player", 9, 3, "2"),
                new ActionItem(4, "Hello", 7, 5, "hello::10.77.0.2::47130"), new ActionItem(5, "Lights", 5, 6, "lights on"))));
        db.close();
        host = new AppHost().startWoli();
        assertTrue(waitFor(() -> NetworkTest.foregroundText().startsWith("...ON")));
        Notification woli = null;
        for (Notification n : notifications()) {
            if (n.actions != null) {
                woli = n;
            }
        }
        assertEquals(5, woli.actions.length);
        assertEquals("Fire", woli.actions[0].title.toString());
        try (NetworkTest.UdpPeer peer = new NetworkTest.UdpPeer(47130)) {
            for (Notification.Action action : woli.actions) {
                action.actionIntent.send();
                ShadowLooper.idleMainLooper();
            }
            assertEquals(Arrays.asList("hello"), peer.receive());
        }
        assertEquals("com.example.player.Main", nextActivity().getComponent().getClassName());
        assertEquals("http://10.77.0.2/cam", nextActivity().getStringExtra("URL"));
        assertEquals(AlertActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("lights on"), sentIntents());
    }

    /** With Receiver on, at.asp1.woli.RECEIVER sends its data over UDP. */
    @Test
    public void receiverIntentSendsUdp() throws Exception {
        ipPrefs(47140).putBoolean("useACK", false).putBoolean("isallowReceiver", true).commit();
        host = new AppHost().startWoli();
        try (NetworkTest.UdpPeer peer = new NetworkTest.UdpPeer(47140)) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WolisService.INTENTRECEIVER)
                    .putExtra("Data", "from intent").putExtra("Adress", PEER_ADDRESS).putExtra("Port", "47140"));
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("from intent"), peer.receive());
        }
        assertTrue(NetworkTest.foregroundText().contains("Receiver"));
    }

    /** The in-app browser loads the URL, answers HTTP authentication from it, reloads and closes. */
    @Test
    public void inAppBrowser() {
        ActivityController<WolisWebView> browser = Robolectric.buildActivity(WolisWebView.class,
                new Intent().putExtra("URL", "http://user:secret@10.77.0.2/cam")).setup();
        WebView web = browser.get().findViewById(R.id.webView);
        assertEquals("http://user:secret@10.77.0.2/cam", shadowOf(web).getLastLoadedUrl());
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + "/" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "10.77.0.2", "cam");
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "10.77.0.9", "other");
        assertEquals(Arrays.asList("user/secret", "cancel"), answers);

        web.loadUrl("about:blank");
        shadowOf(browser.get()).clickMenuItem(R.id.action_reload);
        WebView reloaded = browser.get().findViewById(R.id.webView);
        assertEquals("http://user:secret@10.77.0.2/cam", shadowOf(reloaded).getLastLoadedUrl());
        shadowOf(browser.get()).clickMenuItem(R.id.action_close);
        assertTrue(browser.get().isFinishing());

        WolisWebView open = Robolectric.buildActivity(WolisWebView.class,
                new Intent().putExtra("URL", "http://10.77.0.2/open")).setup().get();
        WebView plain = open.findViewById(R.id.webView);
        shadowOf(plain).getWebViewClient().onReceivedHttpAuthRequest(plain, handler, "10.77.0.2", "open");
        assertEquals(Arrays.asList("user/secret", "cancel", "cancel"), answers);
    }

    /** BOOT_COMPLETED starts the service. */
    @Test
    public void bootStartsService() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WolisService.class.getName(), started.getComponent().getClassName());
    }
}

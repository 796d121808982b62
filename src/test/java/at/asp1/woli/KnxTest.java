/*
 * Tests KNX/IP against a KnxGateway bound to the app's address. The cases are tunnelling, routing
 * on a configured multicast group, gateway search from the KNX settings screen, and a tunnel
 * opened while WOLi is off. Each test commits the KNX preferences and KNXItem rows before the
 * service starts. Group writes sent by the gateway must reach the items' functions. The gateway's
 * record of writes, strings of the form 'address=hex bytes', shows what the app sent back.
 */
package at.asp1.woli;

import static at.asp1.woli.AppHost.APP_ADDRESS;
import static at.asp1.woli.AppHost.prefs;
import static at.asp1.woli.AppHost.waitFor;
import static at.asp1.woli.NetworkTest.notifications;
import static at.asp1.woli.NetworkTest.notified;
import static at.asp1.woli.NetworkTest.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import knxgateway.KnxGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** KNX through the gateway stand-in on the test host 10.77.0.1. */
@RunWith(RobolectricTestRunner.class)
public class KnxTest {
    private AppHost host;
    /**
     * Created before the service starts and closed after the host in stop().
     */
    private KnxGateway gateway;

    @After
    public void stop() {
        // Host stays null when a test failed before starting it.
        if (host != null) {
            host.stop();
        }
        if (gateway != null) {
            gateway.close();
        }
    }

    private static void knxItems(KNXItem... items) {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.setKNX(new ArrayList<>(Arrays.asList(items)));
        db.close();
    }

    /**
     * Text mentioning KNX in the foreground notification signals that the KNX connection is up
     * before the test writes anything.
     */
    private void startWoliOnKnx() {
        host = new AppHost().startWoli();
        assertTrue(waitFor(() -> NetworkTest.foregroundText().contains("KNX")));
    }

    /**
     * Waits for one exact entry in the gateway's write record, for example '1/2/11=2A'.
     */
    private boolean wrote(String write) {
        return waitFor(() -> gateway.writes().contains(write));
    }

    /**
     * Hex of the text's default-charset bytes, cut or zero-padded to 14 bytes, the length of a KNX
     * DPT 16 string; 'AB' gives 4142 followed by 24 zeros.
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : Arrays.copyOf(text.getBytes(), 14)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Over a tunnel: group writes run the items' functions; heartbeat (migrated from GALogIn), battery, feedback and intents are written. */
    @Test(timeout = 180000)
    public void tunnelRunsGroupWritesAndWritesBack() throws Exception {
        // The heartbeat address is given only under GALogIn, so the heartbeat checked at the end
        // can only come from that key.
        prefs().edit().putBoolean("isUseKNX", true).putString("KnxIP", APP_ADDRESS).putInt("KnxPort", 3671)
                .putBoolean("isallowToast", true).putBoolean("isallowNotify", true).putBoolean("isallowLogIn", true)
                .putBoolean("isallowReceiver", true).putString("GALogIn", "1/2/9").commit();
        knxItems(new KNXItem(0, "Toast", "1/2/3", "16.001"), new KNXItem(1, "VolumeMusic", "1/2/4", ""),
                new KNXItem(2, "SendIntent", "1/2/5", "9.001"), new KNXItem(3, "Notify", "1/2/6", ""),
                new KNXItem(4, "BatteryLevel", "1/2/8", ""));
        AppHost.storeItems();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        List<NotificationItem> notes = db.getNotifications();
        // The Bell notification's feedback becomes a group address, so clicking the notification
        // should cause a KNX write there.
        notes.get(0).feedback = "1/2/10";
        db.setNotifications(new ArrayList<>(notes));
        db.close();
        // The last argument is null here; the routing test passes a multicast group instead.
        gateway = new KnxGateway(APP_ADDRESS, 3671, "Test gateway", null);
        startWoliOnKnx();
        assertTrue(gateway.connected());

        gateway.groupWrite("1/2/3", "Hi KNX".getBytes());
        gateway.groupWrite("1/2/4", new byte[] {7});
        // Under DPT 9.001, a KNX 2-octet float, 0x0C1A has sign 0, exponent 1 and mantissa 0x41A =
        // 1050. That gives 0.01 × 1050 × 2 = 21.0, which the sent intent must show as '21.0 °C'.
        gateway.groupWrite("1/2/5", new byte[] {0x0c, 0x1a});
        // Byte 3 matches the ID of the Bell notification stored by storeItems, which the wait
        // below expects to appear.
        gateway.groupWrite("1/2/6", new byte[] {3});
        assertTrue(waitFor(() -> "Hi KNX".equals(ShadowToast.getTextOfLatestToast()) && volume(AudioManager.STREAM_MUSIC) == 7
                && notified("Bell") && !NetworkTest.sentIntents().isEmpty()));
        Intent sent = null;
        // Keeps the last matching broadcast when more than one intent was sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WolisService.INTENTSENDER.equals(i.getAction())) {
                sent = i;
            }
        }
        assertEquals("1/2/5", sent.getStringExtra("woli_ga"));
        assertEquals("21.0 \u00b0C", sent.getStringExtra("woli_value"));

        for (Notification n : notifications()) {
            if ("Bell".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                // Sends the notification's content intent as a click would; the feedback write to
                // 1/2/10 is expected to follow.
                n.contentIntent.send();
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(wrote("1/2/10=03"));

        // The level is broadcast first, then battery low; the write to the BatteryLevel address
        // 1/2/8 is checked after both.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        assertTrue(wrote("1/2/8=CC"));

        // Another app asks for a write by giving address, data as text and DPT; 42 under 5.010 is
        // the single byte 0x2A.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WolisService.INTENTRECEIVER)
                .putExtra("GA", "1/2/11").putExtra("Data", "42").putExtra("DPT", "5.010"));
        ShadowLooper.idleMainLooper();
        assertTrue(wrote("1/2/11=2A"));

        // The heartbeat is expected to carry the MAC of the interface holding the app address as
        // uppercase hex text, encoded like a DPT 16 string: a 6-byte MAC gives 12 characters,
        // padded with two zero bytes to 14.
        byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getByName(AppHost.APP_ADDRESS)).getHardwareAddress();
        StringBuilder macText = new StringBuilder();
        for (byte b : mac) {
            macText.append(String.format("%02X", b));
        }
        String heartbeat = "1/2/9=" + hex(macText.toString());
        // Waits up to 75 seconds with plain sleeps instead of waitFor's ten; the test's 180-second
        // timeout leaves room for this.
        long end = System.currentTimeMillis() + 75000;
        while (!gateway.writes().contains(heartbeat) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(gateway.writes().toString(), gateway.writes().contains(heartbeat));
    }

    /** Over routing on the multicast group of the settings; a function switched off and a bad group address do nothing. */
    @Test
    public void routingOnConfiguredGroup() throws Exception {
        // KNXMethod 1 selects routing and KnxMCIP the group; isallowSpeak is left unset, so the
        // Speak item on 1/2/4 must not run.
        prefs().edit().putBoolean("isUseKNX", true).putString("KnxIP", APP_ADDRESS).putInt("KNXMethod", 1)
                .putString("KnxMCIP", "224.0.23.99").putBoolean("isallowToast", true).putBoolean("isallowReceiver", true).commit();
        knxItems(new KNXItem(0, "Toast", "1/2/3", "16.001"), new KNXItem(1, "Speak", "1/2/4", ""));
        AppHost.storeItems();
        gateway = new KnxGateway(APP_ADDRESS, 3671, "Test gateway", "224.0.23.99");
        startWoliOnKnx();

        gateway.groupWrite("1/2/4", new byte[] {4});
        gateway.groupWrite("1/2/3", "Routed".getBytes());
        // The log is the failure message, so a failure shows what the service recorded.
        assertTrue(host.service().wLog.getLog().toString(), waitFor(() -> "Routed".equals(ShadowToast.getTextOfLatestToast())));
        // The event on 1/2/4 is logged, but with speech not allowed no speakID entry follows.
        assertTrue(host.service().wLog.getLog().toString().contains("Event on 1/2/4"));
        assertFalse(host.service().wLog.getLog().toString().contains("speakID"));

        // '1/2/x' is not a valid group address: it is logged as a wrong format and never reaches
        // the gateway, as the single recorded write shows.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WolisService.INTENTRECEIVER)
                .putExtra("GA", "1/2/x").putExtra("Data", "1").putExtra("DPT", "5.010"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WolisService.INTENTRECEIVER)
                .putExtra("GA", "1/2/12").putExtra("Data", "5").putExtra("DPT", "5.010"));
        ShadowLooper.idleMainLooper();
        assertTrue(wrote("1/2/12=05"));
        assertEquals(Arrays.asList("1/2/12=05"), gateway.writes());
        assertTrue(host.service().wLog.getLog().toString().contains("writeKNX - wrong Format [GroupAddress]"));
    }

    /** The search button runs the service's gateway search; picking the gateway fills address, port and medium. */
    @Test
    public void searchFindsGatewayAndFillsSettings() throws Exception {
        // Search time is short, so the test does not wait long for results.
        prefs().edit().putInt("SearchTime", 2).putInt("KnxMedium", 32).putInt("KNXMethod", 1).commit();
        gateway = new KnxGateway(APP_ADDRESS, 3671, "Test gateway", null);
        host = new AppHost().createService().wifi("Office").main();
        host.activity().findViewById(R.id.btn_settings_knx).performClick();
        // Started for a result and only recorded by Robolectric, so the screen is built from the
        // recorded intent.
        KNX_Settings screen = Robolectric.buildActivity(KNX_Settings.class,
                shadowOf(host.activity()).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_search).performClick();
        // The search runs in the background; the dialog listing found gateways appears once it
        // ends.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner gateways = found.findViewById(R.id.gatewayspinner);
        assertEquals("Test gateway", ((android.widget.TextView) gateways.getSelectedView().findViewById(R.id.singletext)).getText().toString());
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After picking the gateway, the method group shows routing; the test then switches to
        // tunnelling by hand before checking address, port and medium.
        assertEquals(R.id.userouting, ((RadioGroup) screen.findViewById(R.id.KNXMethod)).getCheckedRadioButtonId());
        ((RadioGroup) screen.findViewById(R.id.KNXMethod)).check(R.id.usetunneling);
        assertEquals(APP_ADDRESS, ((EditText) screen.findViewById(R.id.KNXIP)).getText().toString());
        assertEquals("3671", ((EditText) screen.findViewById(R.id.KNXPort)).getText().toString());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerMedium)).getSelectedItemPosition());

        // Two rows built directly from parallel lists indexed alike: the first with service
        // numbers 4 and 5 and a multicast address, the second with only 2 and no multicast bytes.
        GatewayDialog.GatewayList rows = new GatewayDialog.GatewayList(screen, Arrays.asList("Router", "Plain"),
                Arrays.asList((Inet4Address) InetAddress.getByName(APP_ADDRESS), (Inet4Address) InetAddress.getByName(APP_ADDRESS)),
                Arrays.asList(new int[] {4, 5}, new int[] {2}), Arrays.asList(new byte[] {(byte) 224, 0, 23, 12}, new byte[0]),
                Arrays.asList(3671, 3671), Arrays.asList(32, 2));
        View row = rows.getDropDownView(0, null, gateways);
        assertEquals(View.VISIBLE, row.findViewById(R.id.Gatewayrouting).getVisibility());
        // Passing the first row back as the convertView checks that a reused row hides the
        // indicators the earlier row showed.
        row = rows.getDropDownView(1, row, gateways);
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), Arrays.asList(row.findViewById(R.id.Gatewaytunneling).getVisibility(),
                row.findViewById(R.id.Gatewayrouting).getVisibility(), row.findViewById(R.id.hasMulticast).getVisibility()));
    }

    /** With WOLi off: the tunnel opens without a listener, and a changed gateway port closes it. */
    @Test
    public void changedPortClosesTunnelBeforeListening() throws Exception {
        prefs().edit().putBoolean("isUseKNX", true).putString("KnxIP", APP_ADDRESS).putInt("KnxPort", 3671).commit();
        gateway = new KnxGateway(APP_ADDRESS, 3671, "Test gateway", null);
        // No main screen and WOLi not started: the tunnel opens from the network change alone.
        host = new AppHost().createService().wifi("Office");
        assertTrue(waitFor(() -> host.service().knxready && gateway.connected()));
        // Changing the port preference while the tunnel is up must close the connection to the old
        // port.
        prefs().edit().putInt("KnxPort", 3672).commit();
        assertTrue(waitFor(() -> !gateway.connected()));
    }
}

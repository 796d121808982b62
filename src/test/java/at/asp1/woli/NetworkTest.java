/*
 * Tests the service's IP side against peers bound to 10.77.0.2. The cases are start and stop from
 * the menu, ending the service, the home SSID with autostart, UDP and TCP commands with their
 * acknowledgements, and battery reports to the last senders. Each test sets its own port through
 * ipPrefs, stores UDPItem rows that map a trigger such as 'toast:' to a function, then starts
 * WOLi. Commands take the form 'wolido:' plus trigger plus parameter; UdpPeer and tcp send them
 * and collect what comes back. The static helpers read notifications, broadcasts, started
 * activities and volumes from Robolectric's shadows, and KnxTest reuses several of them.
 */
package at.asp1.woli;

import static at.asp1.woli.AppHost.PEER_ADDRESS;
import static at.asp1.woli.AppHost.prefs;
import static at.asp1.woli.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The service on the test network: start and stop, home network, UDP and TCP commands. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private AppHost host;

    @After
    public void stopService() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Turns on the IP side with acknowledgements; each test passes a different port, so sockets
     * from separate tests never share one.
     */
    static SharedPreferences.Editor ipPrefs(int port) {
        return prefs().edit().putBoolean("isUseIP", true).putInt("UDP-Port", port).putBoolean("useACK", true);
    }

    static void udpItems(UDPItem... items) {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.setUDP(new ArrayList<>(Arrays.asList(items)));
        db.close();
    }

    static String foregroundText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 1 is read as the service's foreground notification; when it is absent the text is
        // empty.
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private AppHost startWoli() {
        return host = new AppHost().startWoli();
    }

    /** Peer on 10.77.0.2 at the app's port: sends a packet and collects the answers. */
    static class UdpPeer implements AutoCloseable {
        final DatagramSocket socket;
        final int port;

        UdpPeer(int port) throws Exception {
            this.port = port;
            // Bound to the peer address at the app's own port number, so datagrams leave from
            // there and any answers coming back are read on this socket.
            socket = new DatagramSocket(new InetSocketAddress(PEER_ADDRESS, port));
            // 1.5 seconds without a packet ends a receive.
            socket.setSoTimeout(1500);
        }

        /** Sends the lines as one packet until a first answer comes, then reads answers until quiet. */
        List<String> send(String... lines) throws Exception {
            byte[] data = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
            List<String> answers = new ArrayList<>();
            // Resends at most five times while nothing has come back, since the service's listener
            // may not be up yet when WOLi reports started.
            for (int tries = 0; tries < 5 && answers.isEmpty(); tries++) {
                socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(AppHost.APP_ADDRESS, port)));
                answers.addAll(receive());
            }
            return answers;
        }

        List<String> receive() throws Exception {
            List<String> answers = new ArrayList<>();
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return answers;
                }
                // The buffer is reused, so each packet is turned into a string at once, using its
                // own length.
                answers.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    static Menu menu(WoliActivity main) {
        // A fresh menu is built on each call, so item visibility reflects the activity's state at
        // that moment.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Start and Stop in the menu switch WOLi, its foreground notification and the title. */
    @Test
    public void startAndStopFromMenu() {
        ipPrefs(47010).commit();
        startWoli();
        WoliActivity main = host.activity();
        // The spinner item joins the interface address and the interface name set by AppHost.
        assertEquals("10.77.0.1 @ v0", ((Spinner) main.findViewById(R.id.IPspinner)).getSelectedItem());
        assertTrue(waitFor(() -> "WOLi ... ON".contentEquals(main.getTitle())));
        assertTrue(foregroundText().contains("IP(UDP)"));
        assertTrue(menu(main).findItem(R.id.WoliStop).isVisible());
        // Taken before stopping, so the thread's end can be checked even if the service drops its
        // reference.
        Thread worker = ReflectionHelpers.getField(host.service(), "udpWorker");
        PowerManager.WakeLock partial = ReflectionHelpers.getField(host.service(), "WLPartial");
        assertTrue(partial.isHeld());

        shadowOf(main).clickMenuItem(R.id.WoliStop);
        assertTrue(waitFor(() -> "WOLi ... OFF".contentEquals(main.getTitle())));
        assertFalse(host.service().getWoliState());
        assertFalse(partial.isHeld());
        // Stopping must end the UDP worker thread, not only change the state.
        assertTrue(waitFor(() -> !worker.isAlive()));
        assertEquals("...OFF", foregroundText());
        assertTrue(menu(main).findItem(R.id.WoliStart).isVisible());
    }

    /** The menu item that ends the service stops it and closes the main screen. */
    @Test
    public void endServiceFromMenu() {
        host = new AppHost().start();
        shadowOf(host.activity()).clickMenuItem(R.id.WoliService);
        // Ending the service must stop it, end its foreground state and finish the activity.
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertTrue(shadowOf(host.service()).isForegroundStopped());
        assertTrue(host.activity().isFinishing());
    }

    /** The ticked SSID is home; reconnecting to it starts WOLi with autostart on, not with it off. */
    @Test
    public void homeNetworkStartsWoliWhenAutostartIsOn() {
        ipPrefs(47020).commit();
        host = new AppHost().createService().wifi("Home").main();
        WoliActivity main = host.activity();
        CheckBox ssid = main.findViewById(R.id.ckb_ssid);
        Switch autostart = main.findViewById(R.id.switchAutostart);
        // The SSID is shown in quotes, as WifiInfo returns it, and stored the same way.
        assertEquals("\"Home\"", ssid.getText().toString());
        // Autostart stays disabled until a home SSID is ticked.
        assertFalse(autostart.isEnabled());

        ssid.performClick();
        assertEquals("\"Home\"", prefs().getString("HomeSSID", ""));
        assertTrue(ssid.isChecked());
        assertTrue(autostart.isEnabled());

        // Dropping the network and rejoining Home is the reconnect that should start WOLi.
        host.offline().wifi("Home");
        assertTrue(waitFor(() -> host.service().getWoliState()));
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(host.service(), "wLock");
        WifiManager.MulticastLock multicastLock = ReflectionHelpers.getField(host.service(), "mLock");
        // While WOLi runs on wifi, the wifi and multicast locks are held; losing the network must
        // release both.
        assertTrue(wifiLock.isHeld() && multicastLock.isHeld());
        host.offline();
        assertFalse(wifiLock.isHeld() || multicastLock.isHeld());

        autostart.performClick();
        assertFalse(prefs().getBoolean("isAutostart", true));
        host.offline().wifi("Home");
        // Fails if, within ten seconds, WOLi starts or the service loses the network; with
        // autostart off neither should happen.
        assertFalse(waitFor(() -> host.service().getWoliState() || !host.service().networkConnected));
        assertFalse(host.service().getWoliState());
    }

    /** A command over UDP is run and acknowledged to its sender. */
    @Test
    public void udpCommandIsRunAndAcknowledged() throws Exception {
        ipPrefs(47030).putBoolean("isallowToast", true).commit();
        udpItems(new UDPItem(0, "Toast", "toast:"));
        startWoli();
        try (UdpPeer peer = new UdpPeer(47030)) {
            // The acknowledgement repeats the command without the 'wolido:' prefix: 'WOLiAck:'
            // plus trigger and parameter.
            assertEquals(Arrays.asList("WOLiAck:toast:Hello"), peer.send("wolido:toast:Hello"));
        }
        assertTrue(waitFor(() -> "Hello".equals(ShadowToast.getTextOfLatestToast())));
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    static boolean notified(String title) {
        for (Notification n : notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    static int volume(int stream) {
        return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(stream);
    }

    static List<String> sentIntents() {
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WolisService.INTENTSENDER.equals(i.getAction())) {
                values.add(i.getStringExtra("woli_value"));
            }
        }
        return values;
    }

    static List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        // Robolectric removes each intent as it hands it out, so this drains the list; entries
        // show class name and URL extra, or the whole intent when it has no component.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent() != null ? i.getComponent().getClassName() + " " + i.getStringExtra("URL") : i.toString());
        }
        return started;
    }

    /** Each UDP command branch (started activities come newest first), with its ACK, and the mistakes the code checks. */
    @Test
    public void udpCommandBranches() throws Exception {
        ipPrefs(47060).putBoolean("isallowToast", true).putBoolean("isallowNotify", true).putBoolean("isallowWakeLock", true)
                .putBoolean("isallowSound", true).putBoolean("isallowAlert", true).putBoolean("isallowSpeak", true)
                .putBoolean("isallowBrowser", true).putBoolean("WoliBrowser", true).putBoolean("isallowLauncher", true)
                .putString("WakeMessageON", "Woken by #").putString("WakeMessageOFF", "Released").commit();
        udpItems(new UDPItem(0, "Notify", "note:"), new UDPItem(1, "WakeLock", "wake:"), new UDPItem(2, "Sound", "sound:"),
                new UDPItem(3, "Alert", "alert:"), new UDPItem(4, "CancelAlert", "cancel:"), new UDPItem(5, "Browse", "browse:"),
                new UDPItem(6, "Speak", "say:"), new UDPItem(7, "Launch", "launch:"), new UDPItem(8, "SendIntent", "intent:"),
                new UDPItem(9, "VolumeMusic", "music:"), new UDPItem(10, "VolumeRing", "ring:"), new UDPItem(11, "VolumeSystem", "system:"),
                new UDPItem(12, "VolumeNotification", "notevol:"), new UDPItem(13, "ScreenBrightness", "bright:"),
                new UDPItem(14, "BatteryLevel", "battery"), new UDPItem(15, "Toast", "toast:"));
        AppHost.storeItems();
        startWoli();
        WolisService service = host.service();
        // Level 3 on a scale of 4 is expected back from the battery command as 75%.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 3).putExtra("scale", 4));
        // Idles the looper once so the battery broadcast is handled before the commands arrive.
        waitFor(() -> true);
        try (UdpPeer peer = new UdpPeer(47060)) {
            // Numeric parameters name stored items (note:3 Bell, alert:5 Fire, browse:6 the cam
            // URL, say:4 the dinner text, launch:2 the player); the other parameters carry text or
            // a value.
            List<String> answers = peer.send("wolido:note:Garage::Open", "wolido:note:3", "wolido:wake:1", "wolido:sound:0",
                    "wolido:alert:5", "wolido:browse:6", "wolido:browse:http://10.77.0.2/x", "wolido:say:Hello", "wolido:say:4",
                    "wolido:launch:2", "wolido:intent:lights on", "wolido:music:7", "wolido:ring:3", "wolido:system:2",
                    "wolido:notevol:4", "wolido:bright:128", "wolido:battery");
            answers.addAll(peer.receive());
            assertTrue(answers.toString(), answers.containsAll(Arrays.asList("WOLiAck:note:Garage::Open", "WOLiAck:bright:128", "BatteryLevel:75%")));
            // Seventeen lines are sent and eighteen answers expected, the BatteryLevel reply among
            // them.
            assertEquals(18, answers.size());

            assertTrue(waitFor(() -> notified("Garage") && notified("Bell") && notified("ALERT: Fire")));
            assertTrue(service.wLog.getLog().toString().contains("sound: Standard"));
            // The '#' in the wake message is replaced by the sender's address.
            assertTrue(ShadowToast.showedToast("Woken by 10.77.0.2"));
            assertEquals(Arrays.asList("com.example.player.Main null", "at.asp1.woli.WolisWebView http://10.77.0.2/x",
                    "at.asp1.woli.WolisWebView http://10.77.0.2/cam", "at.asp1.woli.AlertActivity null"), startedActivities());
            assertEquals(Arrays.asList("Hello", "Dinner is ready"),
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
            assertEquals(Arrays.asList("lights on"), sentIntents());
            assertEquals(Arrays.asList(7, 3, 2, 4), Arrays.asList(volume(AudioManager.STREAM_MUSIC), volume(AudioManager.STREAM_RING),
                    volume(AudioManager.STREAM_SYSTEM), volume(AudioManager.STREAM_NOTIFICATION)));
            assertEquals(128, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

            // Wake 0 releases with the OFF message and cancel 5 removes the alert. A non-numeric
            // volume is acknowledged but changes nothing, and an empty toast parameter is logged.
            // A line without 'wolido:' gets no answer.
            answers = peer.send("wolido:wake:0", "wolido:cancel:5", "wolido:music:loud", "wolido:toast:", "hello there");
            answers.addAll(peer.receive());
            assertEquals(Arrays.asList("WOLiAck:wake:0", "WOLiAck:cancel:5", "WOLiAck:music:loud", "WOLiAck:toast:"), answers);
            assertTrue(waitFor(() -> !notified("ALERT: Fire")));
            assertEquals("Released", ShadowToast.getTextOfLatestToast());
            assertEquals(7, volume(AudioManager.STREAM_MUSIC));
            assertTrue(service.wLog.getLog().toString().contains("NumberFormatException loud"));
            assertTrue(service.wLog.getLog().toString().contains("no parameter found"));
        }
    }

    /** Commands over TCP, acknowledged over TCP; a non-numeric value and a line without trigger. */
    @Test
    public void tcpCommandsAreRunAndAcknowledged() throws Exception {
        ipPrefs(47040).putBoolean("useUDP", false).putBoolean("useTCP", true).putBoolean("isallowToast", true)
                .putBoolean("isallowNotify", true).commit();
        udpItems(new UDPItem(0, "Toast", "toast:"), new UDPItem(1, "VolumeMusic", "music:"), new UDPItem(2, "Notify", "note:"));
        startWoli();
        String ack = tcp(47040, "wolido:toast:Over TCP", "wolido:music:5", "wolido:note:Garage::Open", "wolido:music:loud", "hello");
        // Each answer line starts with 'WOLi: ' and reports the sender, the trigger found and the
        // parameter.
        assertTrue(ack, ack.startsWith("WOLi: Command received by : 10.77.0.2\nWOLi: valid command: toast:\nWOLi: found Parameter: Over TCP\n"));
        assertTrue(ack, ack.contains("WOLi: found Parameter: loud\nWOLi: not a number\n"));
        // Splitting on the marker gives one more piece than there are markers, so five lines yield
        // four 'WOLi: done' markers.
        assertEquals(ack, 4, ack.split("WOLi: done").length - 1);
        assertTrue(waitFor(() -> "Over TCP".equals(ShadowToast.getTextOfLatestToast()) && notified("Garage")));
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));

        // Sets the state on again while it is already on; with useUDP false, no UDP worker exists
        // either way.
        host.service().setWoliState(true);
        assertNull(ReflectionHelpers.getField(host.service(), "udpWorker"));
        try (Socket dropped = new Socket()) {
            dropped.bind(new InetSocketAddress(PEER_ADDRESS, 0));
            dropped.connect(new InetSocketAddress(AppHost.APP_ADDRESS, 47040), 5000);
            dropped.getOutputStream().write("wolido:toast:cut\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(waitFor(() -> "cut".equals(ShadowToast.getTextOfLatestToast())));
            // Linger on with timeout zero makes close send a reset instead of a normal close; the
            // service must log a socket error from its TCP sender and still accept the next
            // connection.
            dropped.setSoLinger(true, 0);
        }
        assertTrue(waitFor(() -> host.service().wLog.getLog().toString().contains("TcpSender -- SocketException")));
        assertTrue(tcp(47040, "wolido:toast:Again").contains("WOLi: found Parameter: Again"));
    }

    /** Sends the lines over TCP from the peer and returns what the app sends back to it. */
    static String tcp(int port, String... lines) throws Exception {
        // The app's answers arrive on a new connection to the peer at the same port, so a server
        // socket must listen there before the command is sent.
        try (ServerSocket answers = new ServerSocket()) {
            answers.bind(new InetSocketAddress(PEER_ADDRESS, port));
            answers.setSoTimeout(10000);
            // The command connection is closed before accepting; readAll then reads the answer
            // connection until the app closes it.
            try (Socket client = new Socket()) {
                client.bind(new InetSocketAddress(PEER_ADDRESS, 0));
                client.connect(new InetSocketAddress(AppHost.APP_ADDRESS, port), 5000);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                for (String line : lines) {
                    out.println(line);
                }
            }
            return readAll(answers);
        }
    }

    static String readAll(ServerSocket server) throws Exception {
        try (Socket answer = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(answer.getInputStream()))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }

    /** Battery low sends the battery level to the last UDP and TCP senders. */
    @Test
    public void batteryLowSendsLevelOverUdpAndTcp() throws Exception {
        // Acknowledgements are off, so the only datagram the peer receives is the battery report.
        ipPrefs(47050).putBoolean("useTCP", true).putBoolean("useACK", false).commit();
        udpItems(new UDPItem(0, "Toast", "toast:"));
        startWoli();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
        try (UdpPeer peer = new UdpPeer(47050); ServerSocket tcpAnswers = new ServerSocket()) {
            tcpAnswers.bind(new InetSocketAddress(PEER_ADDRESS, 47050));
            tcpAnswers.setSoTimeout(10000);
            DatagramSocket s = peer.socket;
            byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
            // Resends 'hello' until the service logs it; this waits for the listener and makes
            // this peer the last UDP sender.
            assertTrue(waitFor(() -> {
                try {
                    s.send(new DatagramPacket(hello, hello.length, new InetSocketAddress(AppHost.APP_ADDRESS, 47050)));
                    Thread.sleep(100);
                } catch (Exception e) {
                    return false;
                }
                return host.service().wLog.getLog().toString().contains("UDP-Packet received: hello");
            }));
            try (Socket client = new Socket()) {
                client.bind(new InetSocketAddress(PEER_ADDRESS, 0));
                client.connect(new InetSocketAddress(AppHost.APP_ADDRESS, 47050), 5000);
                // One TCP line makes the peer the last TCP sender as well.
                new PrintWriter(client.getOutputStream(), true).println("hello");
            }
            assertTrue(waitFor(() -> host.service().wLog.getLog().toString().contains("Text-Line received: hello")));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            // Idles the looper once so the battery-low broadcast is handled.
            assertTrue(waitFor(() -> true));
            assertEquals(Arrays.asList("BatteryLevel:42%"), peer.receive());
            // The TCP report arrives on a new connection from the app to the peer's server socket.
            assertEquals("BatteryLevel:42%\n", readAll(tcpAnswers));
        }
    }
}

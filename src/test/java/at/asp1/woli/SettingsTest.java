package at.asp1.woli;

import static at.asp1.woli.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Each settings screen opened from the main screen: add, edit, delete, help, save, and the service's copy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;
    private Intent opened;
    private ActivityController<? extends Activity> controller;

    @Before
    public void startApp() {
        host = new AppHost().start();
    }

    @After
    public void stopService() {
        host.stop();
    }

    /** Clicks the settings button on the main screen and starts the screen it asks for. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        host.activity().findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host.activity()).getNextStartedActivityForResult();
        opened = started.intent;
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        ActivityController<T> built = Robolectric.buildActivity(screen, opened).setup();
        controller = built;
        return built.get();
    }

    /** Presses back on the screen and hands its result to the main screen, as Android does. */
    private void back(Activity screen) {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(host.activity()).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a row, then a button of the row's popup; returns the dialog that opens, if any. */
    private static AlertDialog popup(ListView list, int row, int button) {
        list.setSelection(row);
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void text(AlertDialog dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
    }

    private static void pick(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private static void help(Activity screen, int item, int text) {
        assertEquals(View.GONE, screen.findViewById(text).getVisibility());
        shadowOf(screen).clickMenuItem(item);
        assertEquals(View.VISIBLE, screen.findViewById(text).getVisibility());
    }

    private <T> List<T> held(String list) {
        return ReflectionHelpers.getField(host.service(), list);
    }

    /**
     * The list flow every list screen shares: help shown, three rows added through the add item's
     * dialog, a fourth add cancelled (its blank row dropped), row 1 edited, row 2 deleted, back.
     */
    @SafeVarargs
    private final Activity listScreen(int button, Class<? extends Activity> screenClass, int addItem, int helpText,
                                      int listView, Consumer<AlertDialog> edit, Consumer<AlertDialog>... rows) {
        Activity screen = open(button, screenClass);
        help(screen, R.id.help, helpText);
        for (Consumer<AlertDialog> row : rows) {
            AlertDialog add = menu(screen, addItem);
            row.accept(add);
            press(add, DialogInterface.BUTTON_POSITIVE);
        }
        press(menu(screen, addItem), DialogInterface.BUTTON_NEGATIVE);
        ListView list = screen.findViewById(listView);
        assertEquals(rows.length, list.getAdapter().getCount());
        AlertDialog dialog = popup(list, 1, R.id.editButton);
        edit.accept(dialog);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        popup(list, 2, R.id.deleteButton);
        back(screen);
        return screen;
    }

    private static Consumer<AlertDialog> fill(int field, String text) {
        return dialog -> text(dialog, field, text);
    }

    /** The About item shows the about dialog. */
    @Test
    public void aboutDialog() {
        AlertDialog about = menu(host.activity(), R.id.action_Info);
        assertTrue(about.isShowing());
        assertEquals("WOLi", shadowOf(about).getTitle().toString());
        press(about, DialogInterface.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
    }

    /** Wake messages and fallback time; a non-numeric time is stored as 0. */
    @Test
    public void wakeLockSettings() {
        WakeLock_Settings screen = open(R.id.btn_settings_wakelock, WakeLock_Settings.class);
        help(screen, R.id.wakehelp, R.id.wakelockhelp);
        ((EditText) screen.findViewById(R.id.WakeON)).setText("Woken by #");
        ((EditText) screen.findViewById(R.id.WakeOFF)).setText("Released");
        ((EditText) screen.findViewById(R.id.fallbacktime)).setText("5");
        back(screen);
        assertEquals("Woken by #", ReflectionHelpers.getField(host.service(), "WakeMessageON"));
        assertEquals("Released", ReflectionHelpers.getField(host.service(), "WakeMessageOFF"));
        assertEquals(5, (int) ReflectionHelpers.getField(host.service(), "FallBackTime"));

        screen = open(R.id.btn_settings_wakelock, WakeLock_Settings.class);
        assertEquals("5", ((EditText) screen.findViewById(R.id.fallbacktime)).getText().toString());
        ((EditText) screen.findViewById(R.id.fallbacktime)).setText("five");
        back(screen);
        assertEquals(0, prefs().getInt("FallBack", -1));
    }

    /** Notifications. */
    @Test
    public void notificationList() {
        listScreen(R.id.btn_settings_note, Notification_Settings.class, R.id.Naddline, R.id.notificationhelp, R.id.listview,
                fill(R.id.NotificationMessage, "Back door").andThen(d -> pick(d, R.id.Iconspinner, 4)),
                fill(R.id.NotificationTitle, "Bell").andThen(fill(R.id.NotificationFeedback, "//rang")),
                fill(R.id.NotificationTitle, "Door").andThen(d -> pick(d, R.id.IDspinner, 7)),
                fill(R.id.NotificationTitle, "Gone"));
        List<NotificationItem> held = held("Notifications");
        assertEquals(2, held.size());
        assertEquals("Bell", held.get(0).title);
        assertEquals("//rang", held.get(0).feedback);
        assertEquals("Door", held.get(1).title);
        assertEquals("Back door", held.get(1).message);
        assertEquals(7, held.get(1).ID);
        assertEquals(4, held.get(1).icon);
    }

    /** Notification sounds (the file pick itself is in ExportImportTest). */
    @Test
    public void soundList() {
        listScreen(R.id.btn_settings_sound, NotificationSound_Settings.class, R.id.Saddline, R.id.soundhelp, R.id.listviewsound,
                fill(R.id.SoundSelector, "/sdcard/ring.ogg").andThen(d -> pick(d, R.id.SoundIDspinner, 8)),
                fill(R.id.SoundSelector, "/sdcard/bell.mp3"),
                fill(R.id.SoundSelector, "/sdcard/gong.mp3"),
                fill(R.id.SoundSelector, "/sdcard/gone.mp3"));
        List<NotificationSoundItem> held = held("Notificationsounds");
        assertEquals(2, held.size());
        assertEquals("/sdcard/bell.mp3", held.get(0).sound);
        assertEquals("/sdcard/ring.ogg", held.get(1).sound);
        assertEquals(9, held.get(1).ID);
    }

    /** Alerts. */
    @Test
    public void alertList() {
        listScreen(R.id.btn_settings_alerts, Alert_Settings.class, R.id.Naddline, R.id.alerthelp, R.id.alertlistview,
                fill(R.id.AlertAction, "::U:http://10.77.0.2/cam").andThen(d -> pick(d, R.id.IDspinner, 6)),
                fill(R.id.AlertTitle, "Fire").andThen(fill(R.id.AlertMessage, "Smoke")).andThen(fill(R.id.AlertFeedback, "//ok")),
                fill(R.id.AlertTitle, "Water"),
                fill(R.id.AlertTitle, "Gone"));
        List<AlertItem> held = held("Alerts");
        assertEquals(2, held.size());
        assertEquals("Fire", held.get(0).title);
        assertEquals("Smoke", held.get(0).message);
        assertEquals("//ok", held.get(0).feedback);
        assertEquals("Water", held.get(1).title);
        assertEquals("::U:http://10.77.0.2/cam", held.get(1).action);
        assertEquals(7, held.get(1).ID);
    }

    /** Speech items. */
    @Test
    public void speechList() {
        listScreen(R.id.btn_settings_speak, Speak_Settings.class, R.id.Saddline, R.id.speakhelp, R.id.speaklistview,
                fill(R.id.SpeakText, "Dinner is ready").andThen(d -> pick(d, R.id.IDspinner, 9)),
                fill(R.id.SpeakText, "Hello"), fill(R.id.SpeakText, "Dinner"), fill(R.id.SpeakText, "Gone"));
        List<SpeakItem> held = held("Speech");
        assertEquals(2, held.size());
        assertEquals("Hello", held.get(0).text);
        assertEquals("Dinner is ready", held.get(1).text);
        assertEquals(9, held.get(1).ID);
    }

    /** Browse list and the in-app browser switch. */
    @Test
    public void browseList() {
        listScreen(R.id.btn_settings_browser, Browse_Settings.class, R.id.Baddline, R.id.browsehelp, R.id.browselistview,
                fill(R.id.URL, "http://10.77.0.2/door"),
                fill(R.id.URL, "http://10.77.0.2/cam"), fill(R.id.URL, "http://10.77.0.2/x"), fill(R.id.URL, "http://gone"));
        List<BrowseItem> held = held("Browse");
        assertEquals(2, held.size());
        assertEquals("http://10.77.0.2/cam", held.get(0).url);
        assertEquals("http://10.77.0.2/door", held.get(1).url);

        Browse_Settings again = open(R.id.btn_settings_browser, Browse_Settings.class);
        ((Switch) again.findViewById(R.id.switchWoliBrowser)).setChecked(true);
        back(again);
        assertTrue(ReflectionHelpers.getField(host.service(), "useBrowser"));
    }

    /** KNX gateway fields and the KNX item list; an invalid group address is flagged. */
    @Test
    public void knxSettings() {
        AtomicReference<String> error = new AtomicReference<>();
        KNX_Settings screen = (KNX_Settings) listScreen(R.id.btn_settings_knx, KNX_Settings.class, R.id.Baddline, R.id.knxhelp,
                R.id.knxlistview,
                fill(R.id.functionGA, "1/2/x").andThen(d -> error.set(String.valueOf(((EditText) d.findViewById(R.id.functionGA)).getError())))
                        .andThen(fill(R.id.functionGA, "1/2/4")).andThen(d -> pick(d, R.id.Functionspinner, 12)),
                fill(R.id.functionGA, "1/2/3").andThen(fill(R.id.functionDPT, "16.001")).andThen(d -> pick(d, R.id.Functionspinner, 5)),
                fill(R.id.functionGA, "1/2/5"), fill(R.id.functionGA, "1/2/6"));
        assertEquals("not a valid GroupAddress", error.get());
        List<KNXItem> held = held("KNXData");
        assertEquals(2, held.size());
        assertEquals("1/2/3", held.get(0).GA);
        assertEquals("Toast", held.get(0).func);
        assertEquals("16.001", held.get(0).DPT);
        assertEquals("1/2/4", held.get(1).GA);
        assertEquals("VolumeMusic", held.get(1).func);

        screen = open(R.id.btn_settings_knx, KNX_Settings.class);
        AlertDialog volume = menu(screen, R.id.Baddline);
        pick(volume, R.id.Functionspinner, 12);
        text(volume, R.id.functionGA, "1/2/7");
        press(volume, DialogInterface.BUTTON_POSITIVE);
        controller.recreate();
        screen = (KNX_Settings) controller.get();
        ((RadioGroup) screen.findViewById(R.id.KNXMethod)).check(R.id.usetunneling);
        ((EditText) screen.findViewById(R.id.KNXIP)).setText("10.77.0.1");
        ((EditText) screen.findViewById(R.id.KNXPort)).setText("port");
        ((Spinner) screen.findViewById(R.id.spinnerMedium)).setSelection(4);
        back(screen);
        assertEquals("10.77.0.1", ReflectionHelpers.getField(host.service(), "KnxIP"));
        assertEquals("224.0.23.12", ReflectionHelpers.getField(host.service(), "KnxMCIP"));
        assertEquals(3671, (int) ReflectionHelpers.getField(host.service(), "KnxPort"));
        assertEquals(32, (int) ReflectionHelpers.getField(host.service(), "KnxMedium"));
        assertEquals(0, prefs().getInt("KNXMethod", -1));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("NeedPermission", false));
    }

    /** UDP/TCP fields and the command list; a port outside 1024..49151 is clamped. */
    @Test
    public void udpSettings() {
        listScreen(R.id.btn_settings_udp, UDP_Settings.class, R.id.Baddline, R.id.udphelp, R.id.udplistview,
                fill(R.id.functionTxt, "music:").andThen(d -> pick(d, R.id.Functionspinner, 12)),
                fill(R.id.functionTxt, "toast:").andThen(d -> pick(d, R.id.Functionspinner, 5)),
                fill(R.id.functionTxt, "note:"), fill(R.id.functionTxt, "gone:"));
        List<UDPItem> held = held("UDPData");
        assertEquals(2, held.size());
        assertEquals("toast:", held.get(0).txt);
        assertEquals("Toast", held.get(0).func);
        assertEquals("music:", held.get(1).txt);
        assertEquals("VolumeMusic", held.get(1).func);

        UDP_Settings screen = open(R.id.btn_settings_udp, UDP_Settings.class);
        ((EditText) screen.findViewById(R.id.TextUDPPort)).setText("80");
        ((EditText) screen.findViewById(R.id.TextUDPTrigger)).setText("do:");
        ((CheckBox) screen.findViewById(R.id.usetcp)).setChecked(true);
        ((Switch) screen.findViewById(R.id.useack)).setChecked(true);
        back(screen);
        assertEquals(1024, (int) ReflectionHelpers.getField(host.service(), "IPPort"));
        assertEquals("do:", ReflectionHelpers.getField(host.service(), "UDPTrigger"));
        assertTrue(host.service().useTCP);
        assertTrue(host.service().useACK);
    }

    /** Launcher list of installed apps. */
    @Test
    public void launcherList() {
        AppHost.storeItems();
        DatabaseHandler db = new DatabaseHandler(host.activity());
        db.setLauncher(new ArrayList<>());
        db.close();
        listScreen(R.id.btn_settings_launcher, Launcher_Settings.class, R.id.Baddline, R.id.launcherhelp, R.id.launcherlistview,
                d -> pick(d, R.id.Appspinner, 0),
                d -> pick(d, R.id.Appspinner, appPosition(d, "com.example.player")),
                d -> pick(d, R.id.IDspinner, 4), d -> pick(d, R.id.IDspinner, 5));
        List<LauncherItem> held = held("Launcher");
        assertEquals(2, held.size());
        assertEquals("com.example.player", held.get(0).APP);
        assertEquals("HOME", held.get(1).APP);

        Activity screen = open(R.id.btn_settings_launcher, Launcher_Settings.class);
        menu(screen, R.id.Baddline);
        ReflectionHelpers.setStaticField(LaunchersetDialog.class, "apps", null);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((Spinner) restored.findViewById(R.id.Appspinner)).getCount() > 1);
    }

    private static int appPosition(AlertDialog dialog, String app) {
        List<LaunchersetDialog.appInfo> apps = ReflectionHelpers.getStaticField(LaunchersetDialog.class, "apps");
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packagename.equals(app)) {
                return i;
            }
        }
        throw new AssertionError(app + " not listed");
    }

    /** Notification actions. */
    @Test
    public void actionList() {
        listScreen(R.id.btn_settings_actions, Actions_Settings.class, R.id.Actionsaddline, R.id.actionshelp, R.id.listview,
                fill(R.id.ActionText, "Camera").andThen(d -> pick(d, R.id.Actionspinner, 2)).andThen(fill(R.id.ActionOption, "6")),
                fill(R.id.ActionText, "Lights").andThen(d -> pick(d, R.id.Actionspinner, 5)).andThen(fill(R.id.ActionOption, "lights on")),
                fill(R.id.ActionText, "Door"), fill(R.id.ActionText, "Gone"));
        List<ActionItem> held = held("Actions");
        assertEquals(2, held.size());
        assertEquals("Lights", held.get(0).text);
        assertEquals(5, held.get(0).action);
        assertEquals("lights on", held.get(0).option);
        assertEquals("Camera", held.get(1).text);
        assertEquals(2, held.get(1).action);
    }
}

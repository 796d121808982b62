/*
 * Tests settings export, settings import and the sound file pick by clicking through the real file
 * chooser dialogs. startApp mounts external storage and starts the service and screen. chooser
 * opens a menu item, answers the storage permission request as Android would and returns the
 * newest dialog. row, collect and first walk that dialog's view tree to click rows and buttons.
 * Export writes items and preferences to an XML file, a fresh install imports it, and the restored
 * service lists are read through reflection.
 */
package at.asp1.woli;

import static at.asp1.woli.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import ar.com.calrovia.afiledialog.view.FileItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Export and import of all settings, and the sound file pick, through the file chooser. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Set by startApp, which every test calls, so stopService can use it directly.
     */
    private AppHost host;

    @After
    public void stopService() {
        host.stop();
    }

    private AppHost startApp() {
        // Reports external storage as mounted, so the tests can create folders under the external
        // storage directory and see them listed in the chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return host = new AppHost().start();
    }

    /** Picks the menu item; the storage permission is asked for and granted, as Android does. */
    private Dialog chooser(int item, String permission) {
        WoliActivity main = host.activity();
        shadowOf(main).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        // Checks that the menu item asked for exactly this permission; Robolectric records the
        // request but never answers it.
        assertEquals(permission, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Passing back the recorded request code lets the activity match the grant to its request
        // and go on to open the chooser.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        return latestDialog();
    }

    private static Dialog latestDialog() {
        // Idling first lets a dialog shown from a posted task appear before the newest one is
        // taken.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the chooser's row with this label. */
    private static void row(Dialog chooser, String label) {
        // Rows are gathered from the whole decor view, because the chooser's list sits somewhere
        // inside it; matching is on label text, so folders, files and '..' are all found the same
        // way.
        List<FileItemView> rows = new ArrayList<>();
        collect(chooser.getWindow().getDecorView(), rows);
        for (FileItemView row : rows) {
            if (label.equals(((TextView) row.findViewById(R.id.textViewLabel)).getText().toString())) {
                row.performClick();
                // The click may change folder or close the dialog; idling lets that finish before
                // the next lookup.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void collect(View view, List<FileItemView> rows) {
        // A FileItemView is not searched further, so views nested inside a row are never
        // collected.
        if (view instanceof FileItemView) {
            rows.add((FileItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /**
     * Depth-first, parent before children; returns null when nothing in the tree has the type.
     */
    private static View first(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Takes whatever dialog is newest, so it must run right after the step that opens the
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** All lists and preferences go to an XML file and come back into a fresh install. */
    @Test
    public void exportThenImportIntoFreshInstall() throws Exception {
        // Items from every list plus UDP, KNX, sound and action entries and three preferences, all
        // written before the app starts so the export sees them.
        AppHost.storeItems();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.setUDP(new ArrayList<>(List.of(new UDPItem(0, "Toast", "toast:"), new UDPItem(1, "Speak", "say:"))));
        db.setKNX(new ArrayList<>(List.of(new KNXItem(0, "Notify", "1/2/3", ""))));
        db.setNotificationsounds(new ArrayList<>(List.of(new NotificationSoundItem(1, "/sdcard/ring.ogg"))));
        db.setActions(new ArrayList<>(List.of(new ActionItem(1, "Camera", 3, 2, "6"))));
        db.close();
        prefs().edit().putBoolean("isallowToast", true).putInt("UDP-Port", 7777).putString("UDPTrigger", "do:").commit();
        startApp();
        // Created before the chooser opens, so the folder appears as a row.
        File folder = new File(Environment.getExternalStorageDirectory(), "backup");
        assertTrue(folder.mkdirs());

        Dialog save = chooser(R.id.action_SaveSettings, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Enters the folder, types the name and presses the dialog's first button; the export then
        // asks for confirmation.
        row(save, "backup");
        ((EditText) first(save.getWindow().getDecorView(), EditText.class)).setText("woli");
        first(save.getWindow().getDecorView(), Button.class).performClick();
        ShadowLooper.idleMainLooper();
        confirm();
        // The typed name 'woli' is expected to end up as woli.xml in the chosen folder.
        File file = new File(folder, "woli.xml");
        assertEquals("Settings saved to " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Spot-checks one value each from the notification, KNX and UDP lists and one preference;
        // the XML is the assertion message, so a failure shows its content.
        assertTrue(xml, xml.contains("Front door") && xml.contains("1/2/3") && xml.contains("say:") && xml.contains("7777"));

        host.stop();
        // Deleting the WOLiDB database and clearing preferences gives a fresh install; the empty
        // UDP list below confirms it.
        RuntimeEnvironment.getApplication().deleteDatabase("WOLiDB");
        prefs().edit().clear().commit();
        startApp();
        assertTrue(new DatabaseHandler(RuntimeEnvironment.getApplication()).getUDP().isEmpty());

        Dialog load = chooser(R.id.action_LoadSettings, Manifest.permission.READ_EXTERNAL_STORAGE);
        row(load, "backup");
        row(load, "woli.xml");
        assertEquals("Settings loaded from " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(((Switch) host.activity().findViewById(R.id.switchmakeToast)).isChecked());
        assertEquals(7777, prefs().getInt("UDP-Port", 0));
        assertEquals("do:", prefs().getString("UDPTrigger", ""));
        WolisService service = host.service();
        // Reflection reads the lists the running service holds, showing the import reached the
        // service and not only the database.
        List<NotificationItem> notes = ReflectionHelpers.getField(service, "Notifications");
        assertEquals("Front door", notes.get(0).message);
        List<UDPItem> udp = ReflectionHelpers.getField(service, "UDPData");
        assertEquals("say:", udp.get(1).txt);
        List<KNXItem> knx = ReflectionHelpers.getField(service, "KNXData");
        assertEquals("1/2/3", knx.get(0).GA);
        List<ActionItem> actions = ReflectionHelpers.getField(service, "Actions");
        assertEquals("Camera", actions.get(0).text);
        List<NotificationSoundItem> sounds = ReflectionHelpers.getField(service, "Notificationsounds");
        assertEquals("/sdcard/ring.ogg", sounds.get(0).sound);
        List<LauncherItem> launcher = ReflectionHelpers.getField(service, "Launcher");
        assertEquals("com.example.player", launcher.get(0).APP);
    }

    /** A file that is gone when it is picked shows the file-not-found toast. */
    @Test
    public void importOfMissingFileSaysSo() throws Exception {
        startApp();
        File file = new File(Environment.getExternalStorageDirectory(), "old.xml");
        Files.write(file.toPath(), "<x/>".getBytes("UTF-8"));
        Dialog load = chooser(R.id.action_LoadSettings, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The file existed when the chooser listed the folder and is deleted before its row is
        // clicked, so the load meets a missing file.
        assertTrue(file.delete());
        row(load, "old.xml");
        assertEquals("loading settings failed - file not found", ShadowToast.getTextOfLatestToast());
    }

    /** The sound dialog's button picks a sound file, whose path becomes the sound. */
    @Test
    public void soundFileIsPicked() throws Exception {
        startApp();
        File sounds = new File(Environment.getExternalStorageDirectory(), "Sounds");
        assertTrue(sounds.mkdirs());
        File ring = new File(sounds, "ring.ogg");
        Files.write(ring.toPath(), new byte[] {1});
        host.activity().findViewById(R.id.btn_settings_sound).performClick();
        // The settings button starts this screen for a result; Robolectric records the intent
        // without starting it, so the test builds the screen from that intent.
        Activity screen = Robolectric.buildActivity(NotificationSound_Settings.class,
                shadowOf(host.activity()).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.Saddline);
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.findViewById(R.id.SoundSelector).performClick();
        Dialog chooser = latestDialog();
        // Down into Sounds, up through '..' and down again, so navigating back up is covered
        // before the file is picked.
        row(chooser, "Sounds");
        row(chooser, "..");
        row(chooser, "Sounds");
        row(chooser, "ring.ogg");
        // Picking a file writes its absolute path into the selector's text.
        assertEquals(ring.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.SoundSelector)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The database is read only after back is pressed, which is when the list is expected to
        // be stored.
        screen.onBackPressed();
        List<NotificationSoundItem> stored = new DatabaseHandler(screen).getNotificationsounds();
        assertNotNull(stored);
        assertEquals(ring.getAbsolutePath(), stored.get(0).sound);
    }
}

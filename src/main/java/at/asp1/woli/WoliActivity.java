/*
 * Runs the app's main settings screen, which starts and binds the background service WolisService
 * and mirrors its network, KNX and on/off state into switches, the title and the options menu.
 * Each switch change is written straight into a private SharedPreferences file. Status broadcasts
 * on "at.asp1.woli.STATUS" are received only between onResume and onPause. GetConnectionState
 * pulls the full state from the bound service when it connects or when a NetState broadcast
 * arrives. Buttons open the per-feature settings screens for result, and onActivityResult passes
 * the returning request code to the service's UpdateData. The menu exports and imports all
 * preferences plus the database-held item lists as one XML file through the Simple XML Persister,
 * after checking storage state and runtime permissions.
 */
package at.asp1.woli;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.calrovia.afiledialog.FileChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.Verbosity;

/**
 * Holds the bound service reference and the derived flags that the menu reads, so any code that
 * changes WoliStarted, WoliStartable, NetworkConnected or WoliServicestopable is followed by
 * invalidateOptionsMenu to rebuild the menu.
 */
public class WoliActivity extends AppCompatActivity {

    /**
     * Every preference read and write in this class opens this file in MODE_PRIVATE; it is public,
     * so other classes can reach the same file name.
     */
    public static final String PREF_FILE_NAME = "WOLiPrefFile";
    private static final String LOG_TAG = "UIActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult forwards the returned code
     * unchanged to WoliService.UpdateData, so each value tells the service which settings screen
     * has just returned.
     */
    public static final int NOTIFICATION_SETTINGS  = 11;
    public static final int NOTIFICATIONSOUND_SETTINGS  = 22;
    public static final int ALERT_SETTINGS  = 33;

    public static final int KNX_SETTINGS  = 5;

    public static final int SPEAK_SETTINGS  = 55;
    public static final int BROWSE_SETTINGS  = 66;
    public static final int UDP_SETTINGS = 7;
    public static final int LAUNCHER_SETTINGS = 77;
    public static final int ACTIONS_SETTINGS = 88;

    public static final int WAKELOCK_SETTINGS = 99;

    /**
     * Request code of the log viewer; onActivityResult reopens the viewer under this same code
     * whenever it returns LOGVIEWERUPDATE=true.
     */
    public static final int LOGVIEWER  = 44;

    /**
     * Permission request codes, compared in onRequestPermissionsResult to choose between the save
     * and the load dialog; 66 also equals BROWSE_SETTINGS, but permission results and activity
     * results arrive through different callbacks, so the two uses never meet.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 66;
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 6;

    /**
     * Intent action for the system screen where the user allows the app to change system settings;
     * it is opened from onActivityResult when a settings screen returns NeedPermission=true on API
     * 23 or higher.
     */
    private static final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 1;

    /**
     * WoliStarted mirrors the service's on/off state, WoliStartable says whether a start is
     * possible with the current transports, and WoliServicestopable is the inverse of the started
     * state; onCreateOptionsMenu reads all three.
     */
    private boolean WoliStarted = false;
    private boolean WoliServicestopable = false;
    private boolean WoliStartable = false;

    /**
     * NetworkConnected is copied from the service in GetConnectionState; HomeConnected comes from
     * the service there too but is also flipped locally by the SSID checkbox.
     */
    private boolean NetworkConnected = false;
    private boolean HomeConnected = false;

    /**
     * SSID saved under "HomeSSID"; LoadPrefs reads it with "" as default, and the checkbox handler
     * sets it to "" when the home network is deselected.
     */
    private String HomeSSID;

    /**
     * Each switch is tied by mySwitchChangeListener to one boolean preference key and set back
     * from that same key in LoadPrefs.
     */
    private Switch switchAutoStart,switchWakeLock,switchToast,switchNotify,switchSound,switchUseKNX,switchUseIP;
    private Switch switchLogIn,switchAlert,switchSpeak,switchBrowser,switchReceiver;
    private Switch switchLauncher,switchActions;

    /**
     * KNXText and IPText only change colour (green or gray) to show readiness; IPAddress and
     * IPAddressSpinner take turns being visible in setIPSpinner.
     */
    private TextView KNXText;
    private TextView IPText;
    private TextView IPAddress;
    private Spinner IPAddressSpinner;
    private CheckBox ckb_SSID;

    /**
     * Each button opens one settings activity through the shared myClickListener.
     */
    private ImageButton btn_settings_wakelock, btn_settings_note, btn_settings_sound,btn_settings_toast, btn_settings_alerts;
    private ImageButton btn_settings_login, btn_settings_udp, btn_settings_knx;
    private ImageButton btn_settings_receiver,btn_settings_speak,btn_settings_browser;
    private ImageButton btn_settings_launcher,btn_settings_actions;

    /**
     * Null until onServiceConnected sets it, and set back to null in onServiceDisconnected.
     */
    private WolisService WoliService;
    private WOLiStatusReceiver woliStatusReceiver;
    /**
     * The same intent starts the service in onCreate and binds it in onResume; because the service
     * is also started, unbinding in onPause does not end it.
     */
    private Intent intent;
    /**
     * True while a bind is in place, so unbindService is called at most once per bind from
     * onPause, onDestroy or the service-stop menu item.
     */
    private boolean bindService;


    /**
     * Starts the service before building the UI, so it keeps running on its own after this
     * activity unbinds; only the service-stop menu item ends it with stopSelf.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woli);

        intent = new Intent(this,WolisService.class);
        startService(intent);

        // UISetup looks up the views, so it has to follow setContentView and run before LoadPrefs
        // or GetConnectionState touch those fields.
        UISetup();
    }

    /**
     * Binds the service, registers the status receiver and reloads the switches each time the
     * screen comes to the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // bindService returns true when the bind request succeeds, and that result becomes the
        // flag; onServiceConnected sets it to true again once the service arrives.
        if (!bindService)
        {
            bindService = bindService(intent, serviceConn, Context.BIND_ABOVE_CLIENT);
        }
        // One receiver instance is kept and reused; it is registered on every resume and
        // unregistered on every pause, so broadcasts are handled only while the screen is in
        // front.
        if (woliStatusReceiver == null)
        {
            woliStatusReceiver = new WOLiStatusReceiver();
        }
        registerReceiver(woliStatusReceiver, new IntentFilter("at.asp1.woli.STATUS"));
        // Switches are refreshed on every resume because a settings screen or a file load may have
        // changed the preferences; setChecked calls the change listener only when the state
        // actually changes, and the listener then writes back the same value it was given.
        LoadPrefs();
        invalidateOptionsMenu();
    }

    /**
     * Undoes what onResume did, so the next onResume can register and bind again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (woliStatusReceiver != null)
        {
            unregisterReceiver(woliStatusReceiver);
        }
        // The flag is cleared unconditionally, so onResume always tries a fresh bind.
        if (bindService)
        {
            unbindService(serviceConn);
        }
        bindService = false;
    }

    /**
     * Unbinds only if a bind is still in place; onPause normally clears the flag first, so this
     * call usually does nothing.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (bindService)
        {
            unbindService(serviceConn);
        }
        bindService = false;
    }

    /**
     * Continues the load or save flow that a menu item paused for a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first entry is checked because each request asks for one permission; an empty
        // result array, as when the request is interrupted, counts as a denial and shows the
        // toast.
        if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED)
        {
            if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE)
            {
                showSaveDialog();
            }
            if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE)
            {
                showLoadDialog();
            }
        }
        else
        {
            Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles results from every settings screen and the log viewer, then always tells the service
     * which request code returned, even when the result carries no data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A settings screen reports whether its save worked through SettingsSaved; without that
        // extra no toast is shown.
        if ((data != null) && (data.hasExtra("SettingsSaved")))
        {
            if (data.getBooleanExtra("SettingsSaved", false))
            {
                Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, "something went wrong", Toast.LENGTH_LONG).show();
            }
        }
        // On API 23 or higher a screen may ask for NeedPermission; the system screen opens only if
        // the app cannot yet write system settings, and below API 23 nothing happens.
        if ((data != null) && (data.hasExtra("NeedPermission")))
        {
            if ((data.getBooleanExtra("NeedPermission", false)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            {
                if (!Settings.System.canWrite(this))
                {
                    startActivity(new Intent().setAction(ACTION_MANAGE_WRITE_SETTINGS));
                }
            }
        }
        // The log viewer asks to be refreshed by returning LOGVIEWERUPDATE=true; it is reopened
        // with the current log and the returned filter text, again for result, so refreshing can
        // repeat any number of times.
        if ((requestCode == LOGVIEWER) && (data != null))
        {
            if ((data.hasExtra("LOGVIEWERUPDATE")) && (data.getBooleanExtra("LOGVIEWERUPDATE", false)))
            {
                Intent intent = new Intent(this, LogViewer.class);
                if (WoliService != null)
                {
                    // Without a bound service the viewer is reopened with no LOG extra.
                    intent.putExtra("LOG", WoliService.wLog.getLog());
                }
                if (data.hasExtra("FILTERTEXT"))
                {
                    intent.putExtra("FILTERTEXT", data.getStringExtra("FILTERTEXT"));
                }
                startActivityForResult(intent, LOGVIEWER);
            }
        }
        // Every returning screen, including the log viewer and cancelled screens, makes the
        // service run UpdateData with that request code.
        if (WoliService != null)
        {
            WoliService.UpdateData(requestCode);
        }
        invalidateOptionsMenu();
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call, so visibility always follows the current
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (menu != null)
        {
            getMenuInflater().inflate(R.menu.woli_settings, menu);
            // Example: startable, connected and not started shows Start and hides Stop; if the
            // network drops while running, both are hidden here and the check below shows Stop
            // again, so a running state always offers Stop.
            if (WoliStartable && NetworkConnected)
            {
                menu.findItem(R.id.WoliStart).setVisible(!WoliStarted);
                menu.findItem(R.id.WoliStop).setVisible(WoliStarted);
            }
            else
            {
                menu.findItem(R.id.WoliStart).setVisible(false);
                menu.findItem(R.id.WoliStop).setVisible(false);
            }
            if (WoliStarted)
            {
                menu.findItem(R.id.WoliStop).setVisible(true);
            }
            // The service-stop item shows only when WoliServicestopable is true, which is only
            // while the service reports it is not started.
            menu.findItem(R.id.WoliService).setVisible(WoliServicestopable);
            return true;
        }
        return false;
    }

    /**
     * Every handled item returns true; permission requests return false so the flow continues
     * later in onRequestPermissionsResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // With no bound service every item goes to the superclass, so none of the actions below
        // run.
        if (WoliService == null)
        {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();

        switch (id)
        {
            // Removes the foreground notification, stops the service, drops the bind and closes
            // the screen; clearing the flag keeps onPause from unbinding a second time.
            case  R.id.WoliService:
                WoliService.stopForeground(true);
                WoliService.stopSelf();
                if (bindService)
                {
                    unbindService(serviceConn);
                }
                bindService = false;
                finish();
                break;
            // Only asks the service to change state; the local flags change later, when a
            // WoliState broadcast arrives or GetConnectionState runs.
            case R.id.WoliStart:
                if (!WoliService.getWoliState())
                {
                    WoliService.setWoliState(true);
                }
                break;
            case R.id.WoliStop:
                if (WoliService.getWoliState())
                {
                    WoliService.setWoliState(false);
                }
                break;
            case R.id.action_LogViewer:
                // The log is passed in full as a string list extra.
                Intent intent = new Intent(this, LogViewer.class);
                intent.putStringArrayListExtra("LOG", WoliService.wLog.getLog());
                startActivityForResult(intent,LOGVIEWER);
                break;
            case R.id.action_LoadSettings:
                // Loading needs mounted external storage; on API 23 or higher a missing read
                // permission first triggers a request, and the dialog then opens from
                // onRequestPermissionsResult once it is granted.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    Toast.makeText(this, "no media !", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            android.support.v4.app.ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_READ_STORAGE);
                            return false;
                        }
                    }
                    showLoadDialog();
                }
                break;
            case R.id.action_SaveSettings:
                // Saving follows the same steps as loading but checks the write permission and
                // opens the save dialog.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    Toast.makeText(this, "no media !", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            android.support.v4.app.ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_WRITE_STORAGE);
                            return false;
                        }
                    }
                    showSaveDialog();
                }
                break;
            case R.id.action_Info:
                showInfoDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Looks up every view and attaches the shared listeners; the title starts as OFF until
     * GetConnectionState or a WoliState broadcast reports otherwise.
     */
    private void UISetup()
    {
        setTitle("WOLi ... OFF");
        switchAutoStart = (Switch) findViewById(R.id.switchAutostart);
        switchWakeLock = (Switch) findViewById(R.id.switchmakeWakeLock);
        switchToast = (Switch) findViewById(R.id.switchmakeToast);
        switchNotify = (Switch) findViewById(R.id.switchmakeNotify);
        switchSound = (Switch) findViewById(R.id.switchmakeSound);
        switchLogIn = (Switch) findViewById(R.id.switchLogIn);
        switchUseKNX = (Switch) findViewById(R.id.switchuseKNX);
        switchUseIP = (Switch) findViewById(R.id.switchuseIP);
        switchAlert = (Switch) findViewById(R.id.switchAlert);
        switchSpeak = (Switch) findViewById(R.id.switchSpeak);
        switchBrowser = (Switch) findViewById(R.id.switchBrowser);
        switchReceiver = (Switch) findViewById(R.id.switchuseReceiver);
        switchLauncher = (Switch) findViewById(R.id.switchLauncher);
        switchActions = (Switch) findViewById(R.id.switchActions);

        btn_settings_wakelock = (ImageButton) findViewById(R.id.btn_settings_wakelock);
        btn_settings_note = (ImageButton) findViewById(R.id.btn_settings_note);
        btn_settings_sound =  (ImageButton) findViewById(R.id.btn_settings_sound);
        btn_settings_toast = (ImageButton) findViewById(R.id.btn_settings_toast);
        btn_settings_alerts = (ImageButton) findViewById(R.id.btn_settings_alerts);
        btn_settings_speak = (ImageButton) findViewById(R.id.btn_settings_speak);
        btn_settings_browser = (ImageButton) findViewById(R.id.btn_settings_browser);
        btn_settings_login = (ImageButton) findViewById(R.id.btn_settings_login);
        btn_settings_receiver = (ImageButton) findViewById(R.id.btn_settings_receiver);
        btn_settings_udp = (ImageButton) findViewById(R.id.btn_settings_udp);
        btn_settings_knx = (ImageButton) findViewById(R.id.btn_settings_knx);
        btn_settings_launcher = (ImageButton) findViewById(R.id.btn_settings_launcher);
        btn_settings_actions = (ImageButton) findViewById(R.id.btn_settings_actions);

        ckb_SSID = (CheckBox) findViewById(R.id.ckb_ssid);
        KNXText = (TextView) findViewById(R.id.useKNX);
        IPText = (TextView) findViewById(R.id.useIP);
        IPAddress = (TextView) findViewById(R.id.ipAddress);
        IPAddressSpinner = (Spinner) findViewById(R.id.IPspinner);
         // Below API 19 the actions row is hidden, but its switch is still looked up, loaded and
         // saved.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            ((TableRow)findViewById(R.id.ViewenableActions)).setVisibility(View.GONE);
        }

        // Marks the network currently shown on the checkbox as the home network, or clears it;
        // nothing happens without a bound service with a connection. Example: with HomeSSID "" and
        // text "net1", the names differ, so HomeConnected becomes true and HomeSSID "net1"; a
        // second click matches, flips HomeConnected to false and resets HomeSSID to "".
        ckb_SSID.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if ((WoliService != null) && (WoliService.networkConnected))
                {
                    if (HomeSSID.equals(String.valueOf(ckb_SSID.getText())))
                    {
                        HomeConnected = !HomeConnected;
                        if (!HomeConnected)
                        {
                            HomeSSID = "";
                        }
                    }
                    else
                    {
                        HomeConnected = true;
                        HomeSSID = String.valueOf(ckb_SSID.getText());
                    }
                    // The result is saved at once, the autostart switch is usable only while a
                    // home network is set, and the checkbox is set explicitly from HomeConnected,
                    // which overrides the tick the click itself made.
                    SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor;
                    editor = settings.edit();
                    editor.putString("HomeSSID", HomeSSID).apply();
                    switchAutoStart.setEnabled(HomeConnected);
                    ckb_SSID.setChecked(HomeConnected);
                    invalidateOptionsMenu();
                }
            }
        });

        // One listener instance serves every switch and tells them apart by object identity.
        mySwitchChangeListener switchChangeListener = new mySwitchChangeListener();

        switchAutoStart.setOnCheckedChangeListener(switchChangeListener);
        switchWakeLock.setOnCheckedChangeListener(switchChangeListener);
        switchToast.setOnCheckedChangeListener(switchChangeListener);
        switchNotify.setOnCheckedChangeListener(switchChangeListener);
        switchSound.setOnCheckedChangeListener(switchChangeListener);
        switchUseIP.setOnCheckedChangeListener(switchChangeListener);
        switchUseKNX.setOnCheckedChangeListener(switchChangeListener);
        switchLogIn.setOnCheckedChangeListener(switchChangeListener);
        switchAlert.setOnCheckedChangeListener(switchChangeListener);
        switchSpeak.setOnCheckedChangeListener(switchChangeListener);
        switchBrowser.setOnCheckedChangeListener(switchChangeListener);
        switchReceiver.setOnCheckedChangeListener(switchChangeListener);
        switchLauncher.setOnCheckedChangeListener(switchChangeListener);
        switchActions.setOnCheckedChangeListener(switchChangeListener);

        // One click listener serves every settings button, again matched by identity.
        myClickListener myButtonClickListener = new myClickListener();

        btn_settings_wakelock.setOnClickListener(myButtonClickListener);
        btn_settings_note.setOnClickListener(myButtonClickListener);
        btn_settings_sound.setOnClickListener(myButtonClickListener);
        btn_settings_toast.setOnClickListener(myButtonClickListener);
        btn_settings_alerts.setOnClickListener(myButtonClickListener);
        btn_settings_speak.setOnClickListener(myButtonClickListener);
        btn_settings_browser.setOnClickListener(myButtonClickListener);

        btn_settings_login.setOnClickListener(myButtonClickListener);

        btn_settings_receiver.setOnClickListener(myButtonClickListener);

        btn_settings_udp.setOnClickListener(myButtonClickListener);
        btn_settings_knx.setOnClickListener(myButtonClickListener);
        btn_settings_launcher.setOnClickListener(myButtonClickListener);
        btn_settings_actions.setOnClickListener(myButtonClickListener);

    }

    /**
     * Copies the service state into the flags, the SSID checkbox, the IP display and the title. If
     * the service is not yet bound it waits 250 ms once on the calling thread and checks again; if
     * it is still null only the menu is rebuilt.
     */
    private void GetConnectionState()
    {
        if (WoliService == null)
        {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (WoliService != null)
        {
            // Derives WoliStartable from the transports. No network gives false, and no branch can
            // set it true. KNX ready with useKNX gives true. KNX not ready with useKNX gives
            // false, but useIP then sets it back to true. KNX ready without useKNX leaves the
            // previous value unchanged.
            NetworkConnected = WoliService.networkConnected;
            if (!NetworkConnected)
            {
                WoliStartable = false;
            }

            HomeConnected = WoliService.homeConnected;
            WoliStarted = WoliService.getWoliState();

            if (WoliService.knxready)
            {
                KNXText.setTextColor(getResources().getColor(R.color.green));
                if (WoliService.useKNX)
                {
                    if (NetworkConnected)
                    {
                        WoliStartable = true;
                    }
                }
            }
            else
            {
                KNXText.setTextColor(getResources().getColor(R.color.gray));

                if (WoliService.useKNX)
                {
                    WoliStartable = false;
                }
                if (WoliService.useIP)
                {
                    if (NetworkConnected)
                    {
                        WoliStartable = true;
                    }
                }
            }

            // Placed after NetworkConnected is updated, because setIPSpinner chooses its display
            // from that flag.
            setIPSpinner();

            // The SSID can be chosen only while it is known and the network is up; otherwise the
            // checkbox is disabled and shows the not-available text.
            if ((WoliService.SSID != null) && (NetworkConnected))
            {
                ckb_SSID.setText(WoliService.SSID);
                ckb_SSID.setEnabled(true);
            }
            else
            {
                ckb_SSID.setText(R.string.notavailable);
                ckb_SSID.setEnabled(false);
            }
            ckb_SSID.setChecked(HomeConnected);
            switchAutoStart.setEnabled(HomeConnected);

            // The service can be stopped from the menu only while WOLi is off; the title shows the
            // same state.
            if (WoliStarted)
            {
                WoliServicestopable = false;
                setTitle("WOLi ... ON");
            }
            else
            {
                WoliServicestopable = true;
                setTitle("WOLi ... OFF");
            }

        }

        invalidateOptionsMenu();

    }

    /**
     * Shows the local address as "address @ interface". A single address appears as plain text;
     * otherwise a spinner is filled by pairing IPArray and InterfaceArray by index, so
     * InterfaceArray needs at least as many entries as IPArray. With the network up and zero
     * addresses, the spinner is shown empty.
     */
    private void setIPSpinner()
    {
        if (!NetworkConnected)
        {
            IPAddressSpinner.setVisibility(View.GONE);
            IPAddress.setVisibility(View.VISIBLE);
            IPAddress.setText(getResources().getText(R.string.notavailable));
        }
        else {
            if (WoliService.IPArray.size() == 1)
            {
                IPAddressSpinner.setVisibility(View.GONE);
                IPAddress.setVisibility(View.VISIBLE);
                IPAddress.setText(WoliService.LocalIpAddress + " @ " + WoliService.Interface);
            }
            else
            {
                IPAddress.setVisibility(View.GONE);
                IPAddressSpinner.setVisibility(View.VISIBLE);
                List<String> spinnerArray =  new ArrayList<String>();
                for (int i = 0; i < WoliService.IPArray.size(); i++)
                {
                    spinnerArray.add(WoliService.IPArray.get(i) + " @ " + WoliService.InterfaceArray.get(i));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                IPAddressSpinner.setAdapter(adapter);
                // Choosing an entry saves its interface name under "Interface", using the same
                // index into InterfaceArray that built the entry.
                IPAddressSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                            {
                                SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor;
                                editor = settings.edit();
                                editor.putString("Interface", WoliService.InterfaceArray.get(i)).apply();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView)
                            {
                            }
                        });
                // Preselects the saved interface, "wlan0" by default. The loop does not stop at a
                // match, so with duplicate names the last match wins; with no match the spinner
                // keeps its first entry.
                SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
                List<String> SpinnerList = WoliService.InterfaceArray;
                for (int index = 0; index < SpinnerList.size();index++)
                {
                    if (settings.getString("Interface", "wlan0").equals(SpinnerList.get(index)))
                    {
                        IPAddressSpinner.setSelection(index);
                    }
                }
            }
        }
    }

    /**
     * Sets every switch from its preference key; autostart defaults to true and every other switch
     * to false.
     */
    private void LoadPrefs()
    {
        SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
        switchAutoStart.setChecked(settings.getBoolean("isAutostart", true));
        switchWakeLock.setChecked(settings.getBoolean("isallowWakeLock", false));
        switchToast.setChecked(settings.getBoolean("isallowToast", false));
        switchNotify.setChecked(settings.getBoolean("isallowNotify", false));
        switchSound.setChecked(settings.getBoolean("isallowSound", false));
        switchLogIn.setChecked(settings.getBoolean("isallowLogIn", false));
        switchReceiver.setChecked(settings.getBoolean("isallowReceiver", false));
        switchUseIP.setChecked(settings.getBoolean("isUseIP", false));
        switchAlert.setChecked(settings.getBoolean("isallowAlert", false));
        switchSpeak.setChecked(settings.getBoolean("isallowSpeak", false));
        switchBrowser.setChecked(settings.getBoolean("isallowBrowser", false));
        switchLauncher.setChecked(settings.getBoolean("isallowLauncher", false));
        switchActions.setChecked(settings.getBoolean("isallowActions", false));

        switchUseKNX.setChecked(settings.getBoolean("isUseKNX", false));

        // The login switch is usable only with KNX enabled; the change listener keeps this in step
        // afterwards.
        switchLogIn.setEnabled(switchUseKNX.isChecked());

        HomeSSID = settings.getString("HomeSSID", "");


    }

    /**
     * Restores preferences and database lists from an XML file written by SaveSettings. An empty
     * path falls back to WOLiData.xml at the root of external storage. Every failure logs, toasts
     * and returns before anything is changed.
     */
    private void LoadSettings(String path)
    {
        FileInputStream fis;

        if (path.isEmpty())
        {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/WOLiData.xml";
        }
        try
        {
            fis = new FileInputStream(path);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "loading settings failed", 1);
            }
            Toast.makeText(this, "loading settings failed - file not found", Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the same Format as SaveSettings (indent 2, Verbosity.HIGH), so a saved file reads
        // back with the same layout.
        Format format = new Format(2, Verbosity.HIGH);
        Serializer serializer = new Persister(format);
        WOLiData data;
        try
        {
            // On a parse error the stream is closed and the method returns before any database or
            // preference write, so a bad file leaves the current settings unchanged.
            data = serializer.read(WOLiData.class, fis);
            fis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                fis.close();
            }
            catch (IOException ignored)
            {
            }
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "loading settings failed", 0);
            }
            Toast.makeText(this, "loading settings failed", Toast.LENGTH_LONG).show();
            return;
        }
        if (data == null)
        {
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "loading settings failed", 1);
            }
            Toast.makeText(this, "loading settings failed", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Each list from the file goes to its DatabaseHandler setter; the handler is closed
            // before the service is told, with request code 0, to update its data.
            DatabaseHandler dbHandler = new DatabaseHandler(this);

            dbHandler.setNotifications(data.notificationItems);
            dbHandler.setNotificationsounds(data.notificationSoundItems);
            dbHandler.setAlerts(data.alertItems);
            dbHandler.setSpeech(data.speechItems);
            dbHandler.setBrowse(data.browseItems);

            dbHandler.setKNX(data.KNXDataItems);
            dbHandler.setUDP(data.UDPDataItem);

            dbHandler.setLauncher(data.launcherItems);
            dbHandler.setActions(data.actionItems);

            dbHandler.close();

            if (WoliService != null)
            {
                WoliService.UpdateData(0);
            }

            SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Each restored entry is written with its own apply; apply updates the in-memory
            // preferences at once, so the LoadPrefs call below already sees the new values.
            // HomeSSID and Interface are restored too, as plain strings.
            for (int index = 0; index < data.prefs.size(); index++)
            {
                String prefkey = data.prefs.get(index).key;
                String prefvalue = data.prefs.get(index).value;
                String preftype = data.prefs.get(index).type;

                // The type holds the class name that SaveSettings wrote. Only String, Boolean and
                // Integer entries are restored, and entries of any other type are skipped, as are
                // Integer values that do not parse as a decimal int.
                if (preftype.equals(String.class.getName()))
                {
                    // A missing value in the file leaves the current preference untouched.
                    if (prefvalue != null)
                    {
                        editor.putString(prefkey, prefvalue).apply();
                    }
                }
                if (preftype.equals(Boolean.class.getName()))
                {
                    if (prefvalue != null)
                    {
                        // parseBoolean gives true only for "true" in any letter case; any other
                        // text is stored as false.
                        editor.putBoolean(prefkey, Boolean.parseBoolean(prefvalue)).apply();
                    }
                }
                if (preftype.equals(Integer.class.getName()))
                {
                    if (prefvalue != null)
                    {
                        try
                        {
                            // Example: "5" is stored as 5, while "5.0" throws
                            // NumberFormatException and that entry is skipped.
                            editor.putInt(prefkey, Integer.parseInt(prefvalue)).apply();
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Pushes the restored values into the switches and HomeSSID; these setChecked calls
            // write the same values back through the change listener.
            LoadPrefs();
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "Settings loaded from "+path, 0);
            }
            Toast.makeText(this, "Settings loaded from "+path, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes every preference and every database list into one XML file. Each preference becomes
     * key, toString value and value class name; for example a Boolean true is saved as "true" with
     * type "java.lang.Boolean", which LoadSettings matches through Boolean.class.getName().
     */
    private void SaveSettings(String path)
    {
        SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
        Map<String, ?> savedPrefs = settings.getAll();
        ArrayList<PrefItem> prefs =  new ArrayList<PrefItem>();
        for (Map.Entry<String, ?> entry : savedPrefs.entrySet())
        {
            PrefItem item = new PrefItem();
            item.key = entry.getKey();
            item.value = entry.getValue().toString();
            item.type = entry.getValue().getClass().getName();
            prefs.add(item);
        }

        // All lists are read and the handler is closed before the file is opened, so a file error
        // cannot leave the handler open.
        DatabaseHandler dbHandler = new DatabaseHandler(this);

        WOLiData data = new WOLiData();
        data.setWOLiData(prefs,
                dbHandler.getNotifications(),dbHandler.getNotificationsounds(),
                dbHandler.getAlerts(),dbHandler.getSpeech(),
                dbHandler.getBrowse(),dbHandler.getKNX(),
                dbHandler.getUDP(),dbHandler.getLauncher()
                ,dbHandler.getActions());

        dbHandler.close();
        Format format = new Format(2, Verbosity.HIGH);
        Serializer serializer = new Persister(format);

        // Same fallback file as LoadSettings; the dialogs always pass an absolute path, so it
        // applies only to an empty argument.
        if (path.isEmpty())
        {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/WOLiData.xml";
        }

        FileOutputStream fos;
        try
        {
            // FileOutputStream creates the file or truncates an existing one; a path that cannot
            // be opened ends the method with a log entry and a toast.
            fos = new FileOutputStream(path);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "saving settings failed", 0);
            }
            Toast.makeText(this, "saving settings failed - file not found", Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            // Success is reported only after both the write and the close succeed; on any
            // exception the stream is closed quietly and a failure is logged and toasted.
            serializer.write(data, fos);
            fos.close();
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "Settings saved to "+path, 0);
            }
            Toast.makeText(this, "Settings saved to "+path, Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                fos.close();
            }
            catch (IOException ignored)
            {
            }
            if (WoliService != null)
            {
                WoliService.wLog.log(LOG_TAG, "saving settings failed", 0);
            }
            Toast.makeText(this, "saving settings failed ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the new state of whichever switch changed under its key and refreshes the menu. The
     * KNX and IP switches also recompute WoliStartable, but only while connected with a bound
     * service, as knxready OR the IP switch: with KNX not ready and IP on it becomes true.
     */
    private class mySwitchChangeListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            SharedPreferences settings = getSharedPreferences(WoliActivity.PREF_FILE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = settings.edit();

            if (compoundButton == switchAutoStart)
            {
                editor.putBoolean("isAutostart", switchAutoStart.isChecked()).apply();
            }

            if (compoundButton == switchUseKNX)
            {
                // Enabling or disabling KNX makes the login switch usable or not, matching the
                // rule in LoadPrefs.
                switchLogIn.setEnabled(switchUseKNX.isChecked());

                editor.putBoolean("isUseKNX", switchUseKNX.isChecked()).apply();

                if (WoliService != null)
                {
                    if (NetworkConnected)
                    {
                        // The non-short-circuit | evaluates both operands; with booleans the
                        // result is the same as ||.
                        WoliStartable = (WoliService.knxready | switchUseIP.isChecked());
                    }
                }
            }
            if (compoundButton == switchUseIP)
            {
                editor.putBoolean("isUseIP", switchUseIP.isChecked()).apply();
                if (WoliService != null)
                {
                    if (NetworkConnected)
                    {
                        WoliStartable = (WoliService.knxready | switchUseIP.isChecked());
                    }
                }
            }
            if (compoundButton == switchWakeLock)
            {
                editor.putBoolean("isallowWakeLock", switchWakeLock.isChecked()).apply();
            }
            if (compoundButton == switchNotify)
            {
                editor.putBoolean("isallowNotify", switchNotify.isChecked()).apply();
            }
            if (compoundButton == switchSound)
            {
                editor.putBoolean("isallowSound", switchSound.isChecked()).apply();
            }
            if (compoundButton == switchToast)
            {
                editor.putBoolean("isallowToast", switchToast.isChecked()).apply();
            }

            if (compoundButton == switchAlert)
            {
                editor.putBoolean("isallowAlert", switchAlert.isChecked()).apply();
            }
            if (compoundButton == switchSpeak)
            {
                editor.putBoolean("isallowSpeak", switchSpeak.isChecked()).apply();
            }
            if (compoundButton == switchBrowser)
            {
                editor.putBoolean("isallowBrowser", switchBrowser.isChecked()).apply();
            }
            if (compoundButton == switchLogIn)
            {
                editor.putBoolean("isallowLogIn", switchLogIn.isChecked()).apply();
            }
            if (compoundButton == switchLauncher)
            {
                editor.putBoolean("isallowLauncher", switchLauncher.isChecked()).apply();
            }
            if (compoundButton == switchActions)
            {
                editor.putBoolean("isallowActions", switchActions.isChecked()).apply();
            }

            if (compoundButton == switchReceiver)
            {
                editor.putBoolean("isallowReceiver", switchReceiver.isChecked()).apply();
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Receives the service through its local binder, which requires the service to run in this
     * process; connecting sets the bind flag and pulls the full state.
     */
    private final ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            WoliService = ((WolisService.LocalBinder) service).getService();
            if(WoliService != null)
            {
                bindService = true;
                GetConnectionState();
            }
        }

        // Writes a log entry through the service and only then clears the reference, so a later
        // bind can connect again.
        public void onServiceDisconnected(ComponentName name) {
            WoliService.wLog.log(LOG_TAG, "WolisService disconnected ", 0);
            WoliService = null;
            bindService = false;
        }
    };

    /**
     * Applies status broadcasts to the UI. Each extra is checked on its own, so one intent can
     * carry several updates, and the menu is rebuilt after each broadcast.
     */
    private class WOLiStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A network change gets a full state pull, since it affects the SSID, the addresses
            // and startability together.
            if (intent.hasExtra("NetState"))
            {
                GetConnectionState();
            }
            if (intent.hasExtra("KNXReady"))
            {
                // KNX becoming ready recomputes WoliStartable from both transport switches; KNX
                // not ready only changes the colour and leaves WoliStartable as it was.
                if (intent.getBooleanExtra("KNXReady", false))
                {
                    KNXText.setTextColor(getResources().getColor(R.color.green));
                    WoliStartable = (switchUseKNX.isChecked() | switchUseIP.isChecked());
                }
                else
                {
                    KNXText.setTextColor(getResources().getColor(R.color.gray));
                }
            }
            if (intent.hasExtra("IPReady"))
            {
                if (intent.getBooleanExtra("IPReady", false))
                {
                    IPText.setTextColor(getResources().getColor(R.color.green));
                }
                else
                {
                    IPText.setTextColor(getResources().getColor(R.color.gray));
                }

            }
            // The old WoliStarted is compared before it is overwritten, so a state is logged only
            // on a change: two ON broadcasts in a row log once.
            if (intent.hasExtra("WoliState"))
            {
                if (intent.getBooleanExtra("WoliState", false))
                {
                    WoliServicestopable = false;
                    setTitle("WOLi ... ON");
                    if ((WoliService != null) && (!WoliStarted))
                    {
                        WoliService.wLog.log(LOG_TAG, "WoliState: ON", 0);
                    }
                    WoliStarted = true;
                }
                else
                {
                    WoliServicestopable = true;
                    setTitle("WOLi ... OFF");
                    if ((WoliService != null) && (WoliStarted))
                    {
                        WoliService.wLog.log(LOG_TAG, "WoliState: OFF", 0);
                    }
                    WoliStarted = false;
                }
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Maps the clicked button to a settings activity and a request code and starts it for result.
     */
    private class myClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            boolean startActivity = false;
            int requestCode = 0;
            Intent intent = null;
            Bundle data = new Bundle();

            if (v == btn_settings_wakelock)
            {
                startActivity = true;
                requestCode = WAKELOCK_SETTINGS;
                intent = new Intent(WoliActivity.this, WakeLock_Settings.class);
            }
            if (v == btn_settings_note)
            {
                startActivity = true;
                requestCode = NOTIFICATION_SETTINGS;
                intent = new Intent(WoliActivity.this, Notification_Settings.class);
            }
            if (v == btn_settings_sound)
            {
                startActivity = true;
                requestCode = NOTIFICATIONSOUND_SETTINGS;
                intent = new Intent(WoliActivity.this, NotificationSound_Settings.class);
            }
            if (v == btn_settings_alerts)
            {
                startActivity = true;
                requestCode = ALERT_SETTINGS;
                intent = new Intent(WoliActivity.this, Alert_Settings.class);
            }
            if (v == btn_settings_speak)
            {
                startActivity = true;
                requestCode = SPEAK_SETTINGS;
                intent = new Intent(WoliActivity.this, Speak_Settings.class);
            }
            if (v == btn_settings_browser)
            {
                startActivity = true;
                requestCode = BROWSE_SETTINGS;
                intent = new Intent(WoliActivity.this, Browse_Settings.class);
            }
            // The KNX screen gets WOListarted true only when the service is on and uses KNX;
            // without a bound service the extra is left out.
            if (v == btn_settings_knx)
            {
                startActivity = true;
                if (WoliService != null)
                {
                    data.putBoolean("WOListarted", (WoliService.getWoliState() && WoliService.useKNX));
                }
                requestCode = KNX_SETTINGS;
                intent = new Intent(WoliActivity.this, KNX_Settings.class);
            }
            // The UDP screen gets the same flag, computed from the service state and the IP
            // switch.
            if (v == btn_settings_udp)
            {
                startActivity = true;
                if (WoliService != null)
                {
                    data.putBoolean("WOListarted", (WoliService.getWoliState() && switchUseIP.isChecked()));
                }
                requestCode = UDP_SETTINGS;
                intent = new Intent(WoliActivity.this, UDP_Settings.class);
            }
            if (v == btn_settings_launcher)
            {
                startActivity = true;
                requestCode = LAUNCHER_SETTINGS;
                intent = new Intent(WoliActivity.this, Launcher_Settings.class);
            }
            if (v == btn_settings_actions)
            {
                startActivity = true;
                requestCode = ACTIONS_SETTINGS;
                intent = new Intent(WoliActivity.this, Actions_Settings.class);
            }

            // For a view that is not one of the buttons, startActivity stays false and intent
            // stays null, so nothing is started; the Bundle is added even when it is empty.
            if (startActivity)
            {
                intent.putExtras(data);
                startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Lets the user pick an existing XML file to overwrite or type a new name. The filter is the
     * regex ".*xml", and creating files is allowed.
     */
    private void showSaveDialog()
    {
        FileChooserDialog fileDialog = new FileChooserDialog(this);
        fileDialog.setFilter(".*xml");
        fileDialog.setCanCreateFiles(true);
        fileDialog.setShowOnlySelectable(true, true);
        fileDialog.setCanceledOnTouchOutside(false);

        fileDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(Dialog p1, File file)
            {
                p1.dismiss();
                SaveSettings(file.getAbsolutePath());
            }

            // Handles a newly typed name: ".xml" is appended when missing, so "backup" becomes
            // "backup.xml" inside the chosen folder.
            @Override
            public void onFileSelected(Dialog p1, File folder, String name)
            {
                p1.dismiss();
                String filename;
                if (!name.endsWith(".xml"))
                {
                    filename = name+".xml";
                }
                else
                {
                    filename = name;
                }
                SaveSettings(folder.getAbsolutePath() + File.separator + filename);
            }
        });
        fileDialog.show();
    }

    /**
     * Lets the user pick an existing XML file only; creating files is turned off.
     */
    private void showLoadDialog()
    {
        FileChooserDialog fileDialog = new FileChooserDialog(this);
        fileDialog.setFilter(".*xml");
        fileDialog.setShowOnlySelectable(true);
        fileDialog.setCanCreateFiles(false);
        fileDialog.setCanceledOnTouchOutside(false);

        fileDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(Dialog p1, File file)
            {
                p1.dismiss();
                LoadSettings(file.getAbsolutePath());
            }
            // A typed name only closes the dialog, since there is no file to load.
            @Override
            public void onFileSelected(Dialog p1, File folder, String name)
            {
                p1.dismiss();
            }
        });
        fileDialog.show();
    }

    /**
     * Shows the about layout in a dialog; the second setTitle call, with the app name resource,
     * replaces the first one.
     */
    private void showInfoDialog()
    {
        View view = this.getLayoutInflater().inflate(R.layout.about, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About WOLi")
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.woli_app_name).setView(view)
                .setPositiveButton(R.string.OK_text,
                        new DialogInterface.OnClickListener() {
                            // The empty handler is enough because AlertDialog closes itself when
                            // the button is pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        AlertDialog aboutDialog = builder.create();
        aboutDialog.show();
    }

    /**
     * One saved preference as text: the key, the value's toString and the value's class name, from
     * which LoadSettings rebuilds a typed entry.
     */
    private static class PrefItem
    {
        private String key;
        private String value;
        private String type;
    }

    private static class WOLiData
    {
        @ElementList(type = PrefItem.class)
        private ArrayList<PrefItem> prefs;
        @ElementList(type = NotificationItem.class)
        private ArrayList<NotificationItem> notificationItems;
        @ElementList(type = NotificationSoundItem.class)
        private ArrayList<NotificationSoundItem> notificationSoundItems;
        @ElementList(type = AlertItem.class)
        private ArrayList<AlertItem> alertItems;
        @ElementList(type = SpeakItem.class)
        private ArrayList<SpeakItem> speechItems;
        @ElementList(type = BrowseItem.class)
        private ArrayList<BrowseItem> browseItems;
        @ElementList(type = KNXItem.class)
        private ArrayList<KNXItem> KNXDataItems;
        @ElementList(type = UDPItem.class)
        private ArrayList<UDPItem> UDPDataItem;
        @ElementList(type = LauncherItem.class)
        private ArrayList<LauncherItem> launcherItems;
        @ElementList(type = ActionItem.class)
        private ArrayList<ActionItem> actionItems;

        /**
         * Keeps the given list references as they are; SaveSettings builds them fresh from the
         * preferences and the database just before writing.
         */
        void setWOLiData(ArrayList<PrefItem> prefs,
                         ArrayList<NotificationItem> notificationItems,ArrayList<NotificationSoundItem> notificationSoundItems,
                         ArrayList<AlertItem> alertItems,ArrayList<SpeakItem> speechItems,
                         ArrayList<BrowseItem> browseItems,ArrayList<KNXItem> KNXDataItems,
                         ArrayList<UDPItem> UDPDataItem,ArrayList<LauncherItem> launcherItems,
                         ArrayList<ActionItem> actionItems )
        {
            this.prefs = prefs;
            this.notificationItems = notificationItems;
            this.notificationSoundItems = notificationSoundItems;
            this.alertItems = alertItems;
            this.speechItems = speechItems;
            this.browseItems = browseItems;
            this.KNXDataItems = KNXDataItems;
            this.UDPDataItem = UDPDataItem;
            this.launcherItems = launcherItems;
            this.actionItems = actionItems;
        }
    }
}

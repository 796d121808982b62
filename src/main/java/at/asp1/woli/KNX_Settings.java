/*
 * Lets the user pick how the app reaches a KNX gateway and edit the list of KNX function entries.
 * Connection settings come either from the saved instance state or from the "WOLiPrefFile"
 * preferences, and the list comes from DatabaseHandler.getKNX(). A bound WolisService runs the
 * gateway search, and a "GATEWAYFOUND" broadcast makes showResults offer the found gateways in a
 * GatewayDialog. The chosen gateway fills the address, port, medium and method views. List rows
 * are added or edited through KNXsetDialog, whose callbacks tell a new row from an edited one by
 * the dialog tag. onBackPressed writes everything back to preferences and the database and returns
 * the result to the caller.
 */
package at.asp1.woli;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;

import tuwien.auto.calimero.knxnetip.KNXnetIPConnection;
import tuwien.auto.calimero.knxnetip.KNXnetIPRouting;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.util.ServiceFamiliesDIB;
import tuwien.auto.calimero.link.medium.KNXMediumSettings;

public class KNX_Settings extends AppCompatActivity implements GatewayDialog.GatewayDialogListener, KNXsetDialog.KNXDialogListener {

    /**
     * Adapter that wraps dataArray, so adding, removing or inserting rows through it also changes
     * the list that is saved to the database.
     */
    private KNXSet knxset = null;
    private ListView dataList = null;
    private RadioGroup METHODGROUP;
    private Spinner MEDIUM;
    private EditText KNXIP;
    private EditText KNXPORT;
    private TextView IPTEXT;
    private ImageButton SEARCH;
    private ProgressBar PROGRESS;
    private ArrayList<KNXItem> dataArray;

    private WolisService WoliService;
    /**
     * True while the service is bound. It is set from the bindService return value and again on
     * connect, and onPause reads it so it unbinds only when a binding exists.
     */
    boolean bindService;
    /**
     * Index of the checked child in METHODGROUP. onCreate reads 1 as routing and any other value
     * as tunneling.
     */
    int KNXMethod;
    private int Gateway;
    private String GatewayName;
    private int searchtime;

    /**
     * Separate addresses for the two methods: knxIP is the tunneling gateway IP and knxMCIP is the
     * routing multicast address. The single KNXIP field shows whichever one belongs to the checked
     * method.
     */
    private String knxIP, knxMCIP;
    private int knxMedium, knxPort;

    /**
     * Set once a list entry's function starts with "Volume" or "Screen". It is kept across
     * recreation and returned to the caller as "NeedPermission".
     */
    private boolean needpermisson;

    /**
     * Copy of the service's last search results, kept so GatewayDialogPositiveClick can look up
     * the chosen gateway by its index.
     */
    private SearchResponse[] responses;
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_knx);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        dataList = (ListView) findViewById(R.id.knxlistview);
        METHODGROUP = (RadioGroup) findViewById(R.id.KNXMethod);
        IPTEXT = (TextView) findViewById(R.id.IPText);
        KNXIP = (EditText) findViewById(R.id.KNXIP);
        KNXPORT = (EditText) findViewById(R.id.KNXPort);
        SEARCH = (ImageButton) findViewById(R.id.btn_search);
        PROGRESS = (ProgressBar) findViewById(R.id.progress);
        MEDIUM = (Spinner) findViewById(R.id.spinnerMedium);

        // Switching the method swaps the label and loads the stored address for that method into
        // the field. The stored values change only in onBackPressed or when a gateway is chosen.
        METHODGROUP.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.userouting:
                        IPTEXT.setText(R.string.GatewayMulticast);
                        KNXIP.setText(knxMCIP);
                        break;
                    default:
                        IPTEXT.setText(R.string.GatewayIP);
                        KNXIP.setText(knxIP);
                        break;
                }
            }
        });

        // Starts a search only while the service is bound. The search button is replaced by the
        // progress bar until showResults swaps them back.
        View.OnClickListener Search = new View.OnClickListener() {
            public void onClick(View v) {

                if (WoliService != null) {
                    WoliService.findGateway();
                    if ((SEARCH != null) && (PROGRESS != null)) {
                        SEARCH.setVisibility(View.GONE);
                        PROGRESS.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        SEARCH.setOnClickListener(Search);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.KnxMediumSettings, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        MEDIUM.setAdapter(adapter);

        dataList.setItemsCanFocus(true);
        dataList.setOnItemClickListener(new myOnClickListener());

        // While the caller reports the service as started, every connection control and each radio
        // button is disabled. The group's own setEnabled doesn't reach its children. If the extra
        // is absent, everything stays enabled.
        if (getIntent().hasExtra("WOListarted")) {
            boolean woliStarted = getIntent().getBooleanExtra("WOListarted", false);
            SEARCH.setEnabled(!woliStarted);
            KNXPORT.setEnabled(!woliStarted);
            KNXIP.setEnabled(!woliStarted);
            METHODGROUP.setEnabled(!woliStarted);
            for (int i = 0; i < METHODGROUP.getChildCount(); i++) {
                METHODGROUP.getChildAt(i).setEnabled(!woliStarted);
            }
            MEDIUM.setEnabled(!woliStarted);
        }


        // A recreated activity takes its values from the saved bundle. A fresh start reads the
        // list from the database and the settings from preferences, with defaults of 5 for the
        // search time, Calimero's default multicast address and port, and the TP1 medium.
        if (savedInstanceState != null) {
            dataArray = savedInstanceState.getParcelableArrayList("Data");
            Gateway = savedInstanceState.getInt("Gateway");
            GatewayName = savedInstanceState.getString("GatewayName");
            KNXMethod = savedInstanceState.getInt("KNXMethod");
            searchtime = savedInstanceState.getInt("SearchTime");
            knxIP = savedInstanceState.getString("KnxIP");
            knxMCIP = savedInstanceState.getString("KnxMCIP");
            knxPort = savedInstanceState.getInt("KnxPort");
            knxMedium = savedInstanceState.getInt("KnxMedium");
            needpermisson = savedInstanceState.getBoolean("NeedPermission");
        } else {

            DatabaseHandler db = new DatabaseHandler(this);
            dataArray = db.getKNX();
            db.close();

            SharedPreferences settings = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
            KNXMethod = settings.getInt("KNXMethod", 0);
            Gateway = settings.getInt("Gateway", 0);
            GatewayName = settings.getString("GatewayName", "");
            searchtime = settings.getInt("SearchTime", 5);
            knxIP = settings.getString("KnxIP", "");
            knxMCIP = settings.getString("KnxMCIP", KNXnetIPRouting.DEFAULT_MULTICAST);
            knxPort = settings.getInt("KnxPort", KNXnetIPConnection.DEFAULT_PORT);
            knxMedium = settings.getInt("KnxMedium", KNXMediumSettings.MEDIUM_TP1);
        }
        // Built only after dataArray has been loaded, because the adapter works on that list.
        knxset = new KNXSet(this, dataArray);
        dataList.setAdapter(knxset);

        KNXPORT.setText(String.valueOf(knxPort));
        // Maps the medium constant to a spinner position, from 0 for TP1 to 4 for KNX IP.
        // getMedium is the reverse mapping, and any unknown medium selects TP1.
        switch (knxMedium) {
            case KNXMediumSettings.MEDIUM_TP1:
                MEDIUM.setSelection(0);
                break;
            case KNXMediumSettings.MEDIUM_PL110:
                MEDIUM.setSelection(1);
                break;
            case KNXMediumSettings.MEDIUM_PL132:
                MEDIUM.setSelection(2);
                break;
            case KNXMediumSettings.MEDIUM_RF:
                MEDIUM.setSelection(3);
                break;
            case KNXMediumSettings.MEDIUM_KNXIP:
                MEDIUM.setSelection(4);
                break;
            default:
                MEDIUM.setSelection(0);
        }
        // Checking the radio button also fires the change listener, which sets the same label and
        // text again.
        switch (KNXMethod) {
            case 1:
                IPTEXT.setText(R.string.GatewayMulticast);
                KNXIP.setText(knxMCIP);
                METHODGROUP.check(R.id.userouting);
                break;
            default:
                IPTEXT.setText(R.string.GatewayIP);
                KNXIP.setText(knxIP);
                METHODGROUP.check(R.id.usetunneling);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.knx_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saves the current list so edits survive even when the activity is destroyed without
        // going through onBackPressed.
        DatabaseHandler db = new DatabaseHandler(this);
        if (dataArray != null) {
            db.setKNX(dataArray);
        }
        db.close();
        // Dismisses any open row popup, because a popup still showing when its activity is
        // destroyed leaks its window.
        myOnClickListener miocl = (myOnClickListener) dataList.getOnItemClickListener();
        if ((miocl != null) && (miocl.popupWindow != null)) {
            miocl.popupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean used = false;
        switch (item.getItemId()) {
            case R.id.Baddline:
                if (knxset != null) {
                    KNXItem tmpdata;
                    KNXItem add = new KNXItem();
                    // The blank row is added before the dialog opens. A positive click fills it,
                    // and a negative click removes it. The new ID follows the row before it.
                    knxset.add(add);
                    dataList.deferNotifyDataSetChanged();

                    FragmentManager fm = getFragmentManager();
                    // The new ID is one more than the ID of the row before the blank one. For
                    // example, with three rows whose last ID is 4, the count is 4 after the add,
                    // index 2 is read and newid is 5. For an empty list the count is 1 and newid
                    // stays 0.
                    int newid = 0;
                    if (knxset.getCount() > 1) {
                        tmpdata = knxset.getItem(knxset.getCount() - 2);
                        if (tmpdata != null) newid = tmpdata.ID + 1;
                    }
                    KNXsetDialog kxsd = KNXsetDialog.newInstance(newid, "", "", "");
                    // Not cancelable, so the blank row is always either filled by the positive
                    // callback or removed by the negative one.
                    kxsd.setCancelable(false);
                    kxsd.show(fm, "NewItem");
                    used = true;
                }
                break;
            case R.id.help:
                // Toggles the inline help text between shown and hidden.
                TextView help = (TextView) findViewById(R.id.knxhelp);
                if (help.getVisibility() == View.GONE) {
                    help.setVisibility(View.VISIBLE);
                } else {
                    help.setVisibility(View.GONE);
                }
                used = true;
                break;
            case R.id.knxexit:
                onBackPressed();
                // falls through to the default handling
            default:
                used = super.onOptionsItemSelected(item);
                break;
        }
        return used;

    }

    @Override
    protected void onPause() {
        // Unbinds and unregisters here so that each one matches the bind and the register done in
        // onResume.
        if (bindService) {
            unbindService(serviceConn);
        }
        bindService = false;
        unregisterReceiver(GatewayFoundReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, WolisService.class);
        if (!bindService) {
            // BIND_ABOVE_CLIENT asks the system to rank the service as more important than this
            // activity.
            bindService = bindService(intent, serviceConn, Context.BIND_ABOVE_CLIENT);
        }
        // Registered again on every resume so search results arriving in the foreground call
        // showResults.
        registerReceiver(GatewayFoundReceiver, new IntentFilter("at.asp1.woli.GATEWAYFOUND"));
        dataList.deferNotifyDataSetChanged();
    }

    @Override
    public void GatewayDialogPositiveClick(DialogFragment dialog) {
        // The index of the gateway the user chose in the dialog.
        int temp = 0;
        GatewayDialog gd = ((GatewayDialog) dialog);
        if (gd != null) {
            temp = gd.Selection;
            boolean KNXSOAP = false;

            // Applies the chosen gateway only if the index lies inside the stored results.
            // Otherwise the old values stay and only the views are refreshed.
            if ((responses != null) && (responses.length > temp)) {
                try {
                    // Converts the multicast address bytes into a dotted string. If the conversion
                    // fails, the previous knxMCIP is kept.
                    knxMCIP = Inet4Address.getByAddress(responses[temp].getDevice().getMulticastAddress()).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                knxIP = responses[temp].getControlEndpoint().getAddress().getHostAddress();
                knxPort = responses[temp].getControlEndpoint().getPort();
                knxMedium = responses[temp].getDevice().getKNXMedium();

                for (int x : responses[temp].getServiceFamilies().getFamilyIds()) {
                    if (x == ServiceFamiliesDIB.ROUTING) KNXSOAP = true;
                }
            }
            if (!KNXSOAP) METHODGROUP.check(R.id.usetunneling);
            // Refills the address field to match the method that is checked after the forced
            // change, if there was one.
            switch (METHODGROUP.getCheckedRadioButtonId()) {
                case R.id.userouting:
                    IPTEXT.setText(R.string.GatewayMulticast);
                    KNXIP.setText(knxMCIP);
                    break;
                default:
                    IPTEXT.setText(R.string.GatewayIP);
                    KNXIP.setText(knxIP);
                    break;
            }


            KNXPORT.setText(String.valueOf(knxPort));
            switch (knxMedium) {
                case KNXMediumSettings.MEDIUM_TP1:
                    MEDIUM.setSelection(0);
                    break;
                case KNXMediumSettings.MEDIUM_PL110:
                    MEDIUM.setSelection(1);
                    break;
                case KNXMediumSettings.MEDIUM_PL132:
                    MEDIUM.setSelection(2);
                    break;
                case KNXMediumSettings.MEDIUM_RF:
                    MEDIUM.setSelection(3);
                    break;
                case KNXMediumSettings.MEDIUM_KNXIP:
                    MEDIUM.setSelection(4);
                    break;
                default:
                    MEDIUM.setSelection(0);
                    break;
            }
        }
    }

    @Override
    public void GatewayDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Maps a spinner position to a Calimero medium constant. Positions outside 0 to 4 fall back to
     * TP1.
     */
    private int getMedium(int sel) {
        int medium = KNXMediumSettings.MEDIUM_TP1;
        switch (sel) {
            case 0:
                medium = KNXMediumSettings.MEDIUM_TP1;
                break;
            case 1:
                medium = KNXMediumSettings.MEDIUM_PL110;
                break;
            case 2:
                medium = KNXMediumSettings.MEDIUM_PL132;
                break;
            case 3:
                medium = KNXMediumSettings.MEDIUM_RF;
                break;
            case 4:
                medium = KNXMediumSettings.MEDIUM_KNXIP;
                break;
        }
        return medium;
    }

    /**
     * Runs when the search-finished broadcast arrives. It restores the search button and reads the
     * results from the bound service. If the service is unbound or its results are null, nothing
     * is shown.
     */
    private void showResults() {
        if ((SEARCH != null) && (PROGRESS != null)) {
            SEARCH.setVisibility(View.VISIBLE);
            PROGRESS.setVisibility(View.GONE);
        }
        GatewayDialog GD = new GatewayDialog();
        Bundle static_bundle = new Bundle();

        if ((WoliService != null) && (WoliService.Responses != null)) {
            if (WoliService.Responses.length > 0) {
                responses = WoliService.Responses;
                // Stores each response under keys suffixed with its index, and "count" ends up
                // equal to the number of responses. For three responses that gives Name0 to Name2,
                // and so on, with count 3.
                for (int response_count = 0; response_count < responses.length; response_count++) {
                    SearchResponse r = responses[response_count];
                    static_bundle.putInt("count", response_count + 1);
                    static_bundle.putString("Name" + response_count, r.getDevice().getName());
                    static_bundle.putByteArray("MCAddress" + response_count, r.getDevice().getMulticastAddress());
                    static_bundle.putIntArray("Services" + response_count, r.getServiceFamilies().getFamilyIds());
                    static_bundle.putSerializable("Address" + response_count, r.getControlEndpoint().getAddress());
                    static_bundle.putInt("Port" + response_count, r.getControlEndpoint().getPort());
                    static_bundle.putInt("Medium" + response_count, r.getDevice().getKNXMedium());
                }
                GD.setArguments(static_bundle);
                GD.show(getFragmentManager(), "Gateways");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.nogateway)
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.nogateway)
                        .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertdialog = builder.create();
                alertdialog.show();
            }
        }
    }

    private final BroadcastReceiver GatewayFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResults();
        }
    };

    private final ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Gets the service object through the local binder, so this activity can call its
            // methods and read its fields directly.
            WoliService = ((WolisService.LocalBinder) service).getService();
            if (WoliService != null) bindService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called on an unexpected disconnect. Clearing the reference turns the search button
            // into a no-op until the service is bound again.
            WoliService = null;
            bindService = false;
        }
    };

    @Override
    public void onBackPressed() {
        SharedPreferences settings = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Copies the edited address into the field for the checked method before saving, so the
        // value typed for the other method is left untouched.
        if ((KNXIP != null) && (METHODGROUP != null)) {
            switch (METHODGROUP.getCheckedRadioButtonId()) {
                case R.id.userouting:
                    knxMCIP = KNXIP.getText().toString();
                    break;
                case R.id.usetunneling:
                    knxIP = KNXIP.getText().toString();
                    break;
            }
            // Saves the checked button's position in the group, which is the same index that
            // onCreate reads back as KNXMethod.
            editor.putInt("KNXMethod", METHODGROUP.indexOfChild(findViewById(METHODGROUP.getCheckedRadioButtonId()))).apply();
        }
        editor.putString("KnxIP", knxIP).apply();
        editor.putString("KnxMCIP", knxMCIP).apply();

        if (MEDIUM != null)
            knxMedium = getMedium(MEDIUM.getSelectedItemPosition());
        editor.putInt("KnxMedium", knxMedium).apply();

        // A port that isn't a number, such as an empty field, is saved as Calimero's default port.
        try {
            if (KNXPORT != null)
                knxPort = Integer.parseInt(KNXPORT.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            knxPort = KNXnetIPConnection.DEFAULT_PORT;
        }
        editor.putInt("KnxPort", knxPort).apply();
        editor.putInt("SearchTime", searchtime).apply();

        DatabaseHandler db = new DatabaseHandler(this);
        if (dataArray != null) {
            db.setKNX(dataArray);
        }
        db.close();

        // Tells the caller that the settings were saved and whether any entry needs the extra
        // permission, using KNX_SETTINGS as the result code.
        Intent returnIntent = new Intent();
        Bundle b = new Bundle();
        b.putBoolean("SettingsSaved", true);
        b.putBoolean("NeedPermission", needpermisson);
        returnIntent.putExtras(b);

        setResult(WoliActivity.KNX_SETTINGS, returnIntent);

        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the method as a child index, in the same way onBackPressed does, so onCreate reads
        // it back the same way.
        savedInstanceState.putInt("KNXMethod", METHODGROUP.indexOfChild(findViewById(METHODGROUP.getCheckedRadioButtonId())));
        savedInstanceState.putInt("SearchTime", searchtime);
        savedInstanceState.putString("KnxIP", knxIP);
        savedInstanceState.putString("KnxMCIP", knxMCIP);
        savedInstanceState.putInt("KnxPort", knxPort);
        savedInstanceState.putInt("KnxMedium", knxMedium);
        savedInstanceState.putParcelableArrayList("Data", dataArray);
        savedInstanceState.putBoolean("NeedPermission", needpermisson);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void KNXDialogPositiveClick(DialogFragment dialog) {

        KNXItem Item;

        KNXsetDialog knxDialog = (KNXsetDialog) dialog;
        myOnClickListener miocl = (myOnClickListener) dataList.getOnItemClickListener();
        int selpos = 0;
        // A "NewItem" dialog edits the blank row added last. An "EditItem" dialog edits the row
        // whose position the item click listener recorded.
        if (knxDialog.getTag().equals("NewItem")) {
            if (knxset.getCount() > 0) {
                selpos = knxset.getCount() - 1;
            }
        } else {
            if (miocl != null) selpos = miocl.myPos;
        }

        // Guards against the row having been removed while the dialog was open.
        if (selpos < knxset.getCount()) {
            Item = knxset.getItem(selpos);
            if (Item != null) {

                // The row is taken out and put back at the same position, so the adapter sees the
                // change and the row keeps its place.
                knxset.remove(Item);

                // The row's ID takes the dialog's selectedFunc value, and the other fields take
                // the text entered in the dialog.
                Item.ID = knxDialog.selectedFunc;
                Item.func = knxDialog.enteredFunc;
                Item.GA = knxDialog.enteredGA;
                Item.DPT = knxDialog.enteredDPT;

                knxset.insert(Item, selpos);

                // These two function prefixes mark entries that need the permission reported back
                // to the caller.
                if ((Item.func.startsWith("Volume")) || (Item.func.startsWith("Screen"))) {
                    needpermisson = true;
                }
            }
        }

        // Sets the adapter again so every visible row is rebuilt from the changed list.
        dataList.setAdapter(knxset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }

    @Override
    public void KNXDialogNegativeClick(DialogFragment dialog) {
        KNXItem Item;
        KNXsetDialog kxsd = (KNXsetDialog) dialog;
        // Only a cancelled new-item dialog removes a row: the blank one that was appended last. A
        // cancelled edit leaves the list as it is.
        if ((kxsd != null) && (kxsd.getTag().equals("NewItem")) && (knxset.getCount() > 0)) {
            Item = knxset.getItem(knxset.getCount() - 1);
            knxset.remove(Item);
            dataList.deferNotifyDataSetChanged();
        }
    }

    /**
     * Handles the edit, delete and exit buttons of a row's popup. It holds the row position, the
     * pressed row view and the popup it belongs to. Each click first closes the popup and clears
     * the row's pressed state.
     */
    private class PopUpClickListener implements View.OnClickListener {
        int Pos = 0;
        View oldView;
        PopupWindow popupWindow;

        @Override
        public void onClick(View v) {

            if (popupWindow != null) popupWindow.dismiss();
            if (oldView != null) oldView.setPressed(false);

            KNXItem Item = null;
            // The row is looked up by the position recorded when the popup opened. An empty list
            // leaves Item null, so edit and delete do nothing.
            if (knxset.getCount() > 0) Item = knxset.getItem(Pos);

            switch (v.getId()) {
                case R.id.editButton:
                    FragmentManager fm = getFragmentManager();
                    if (Item != null) {
                        KNXsetDialog kxsd = KNXsetDialog.newInstance(Item.ID, Item.func, Item.GA, Item.DPT);
                        // The "EditItem" tag makes KNXDialogPositiveClick write back to the row at
                        // myPos rather than to the last row.
                        kxsd.show(fm, "EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;
                case R.id.deleteButton:
                    if (Item != null) knxset.remove(Item);
                    // Setting the adapter again redraws the list without the deleted row.
                    dataList.setAdapter(knxset);
                    break;
                case R.id.exitButton:
                    break;
                default:
                    dataList.deferNotifyDataSetChanged();
                    dataList.invalidate();
                    break;
            }
        }
    }

    /**
     * Opens an edit, delete and exit popup over the row that was tapped. myPos is read by
     * KNXDialogPositiveClick for edits, and popupWindow is read by onDestroy.
     */
    private class myOnClickListener implements ListView.OnItemClickListener {
        int myPos;
        PopupWindow popupWindow;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            myPos = position;

            // Only one popup is kept open: a popup left from an earlier tap is closed before a new
            // one is created.
            if (popupWindow != null) popupWindow.dismiss();
            view.setPressed(true);

            LayoutInflater layoutInflater
                    = (LayoutInflater) getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = null;
            if (layoutInflater != null) {
                popupView = layoutInflater.inflate(R.layout.popup, null, false);
            }
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup is placed 100 px right of the row and pulled up over it. For a row 120 px
            // high the y offset is -70, so the popup's top sits 50 px below the row's top.
            popupWindow.showAsDropDown(view, 100, -view.getHeight() + 50);

            ImageButton editButton = null;
            if (popupView != null) {
                editButton = (ImageButton) popupView.findViewById(R.id.editButton);
            }
            ImageButton deleteButton = null;
            if (popupView != null) {
                deleteButton = (ImageButton) popupView.findViewById(R.id.deleteButton);
            }
            ImageButton exitButton = null;
            if (popupView != null) {
                exitButton = (ImageButton) popupView.findViewById(R.id.exitButton);
            }

            // Each popup gets its own listener, holding this row's position, view and popup.
            PopUpClickListener listener = new PopUpClickListener();
            listener.Pos = position;
            listener.oldView = view;
            listener.popupWindow = popupWindow;

            if (editButton != null) editButton.setOnClickListener(listener);
            if (deleteButton != null) deleteButton.setOnClickListener(listener);
            if (exitButton != null) exitButton.setOnClickListener(listener);
        }
    }
}

/*
 * Lets the user edit a list of UDPItem rows loaded through DatabaseHandler.getUDP, along with a
 * port, a trigger text and the UDP, TCP and ACK flags kept in the "WOLiPrefFile" shared
 * preferences. Rows are shown through a UDPSet adapter. Tapping a row opens a popup whose edit and
 * delete buttons act on that row. The add menu item appends a blank row and opens a UDPsetDialog
 * tagged "NewItem". The dialog reports back through the two listener callbacks, which use its tag
 * to decide whether the last row or the tapped row (myOnClickListener.myPos) is meant.
 * onBackPressed stores everything and returns whether a Volume or Screen function was chosen.
 */
package at.asp1.woli;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class UDP_Settings extends AppCompatActivity implements UDPsetDialog.UDPDialogListener {
    /**
     * Row list read from the database in onCreate and handed to UDPSet. onBackPressed and
     * onDestroy write this same list back with setUDP.
     */
    private ArrayList<UDPItem> dataArray;
    private UDPSet udpset = null;
    private ListView dataList = null;
    private TextView PORT;
    private TextView TRIGGER;
    private CheckBox UDP;
    private CheckBox TCP;
    private Switch ACK;
    /**
     * Set once any row saved from the dialog has a function starting with "Volume" or "Screen". It
     * is never reset here and is returned as the "NeedPermission" result extra.
     */
    private boolean needpermisson;

    /**
     * Cancelling a "NewItem" dialog removes the last row, which is the blank row
     * onOptionsItemSelected appended before showing that dialog. Cancelling an "EditItem" dialog
     * leaves the list unchanged.
     */
    @Override
    public void UDPDialogNegativeClick(DialogFragment dialog) {
// Remove
        UDPsetDialog d = (UDPsetDialog) dialog;
        if ((d != null)
                && (d.getTag().equals("NewItem"))) {
            if (udpset.getCount() > 0) {
                UDPItem w = udpset.getItem(udpset.getCount() - 1);
                udpset.remove(w);
                dataList.deferNotifyDataSetChanged();
            }
        }

    }

    /**
     * Chooses the target index by the dialog tag. For "NewItem" it uses the last row, or 0 if the
     * list is empty. For "EditItem" it uses the position last tapped in the list. The row is
     * removed and inserted again at the same index with the dialog's spinner position as ID, the
     * spinner text as func and the entered text as txt, so its place in the list does not change.
     * For example, with three rows a "NewItem" result rewrites index 2.
     */
    @Override
    public void UDPDialogPositiveClick(DialogFragment dialog) {
        UDPsetDialog d = (UDPsetDialog) dialog;

        myOnClickListener mocl = (myOnClickListener) dataList.getOnItemClickListener();
        int cc = 0;
        if (d.getTag().equals("NewItem")) {
            if (udpset.getCount() > 0) {
                cc = udpset.getCount() - 1;
            }
        } else {
            if (mocl != null) {
                cc = mocl.myPos;
            }
        }
        // With an empty list cc stays 0, and this check skips the update.
        if (cc<udpset.getCount()) {
            UDPItem w = udpset.getItem(cc);
            if (w != null) {
                udpset.remove(w);
                w.ID = d.selectedFunc;
                w.func = d.enteredFunc;
                w.txt = d.enteredText;
                udpset.insert(w, cc);
                if (w.func.startsWith("Volume") || w.func.startsWith("Screen"))
                    needpermisson = true;
            }
        }
        // Setting the adapter again and invalidating the views makes every visible row redraw with
        // the changed values.
        dataList.setAdapter(udpset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }


    /**
     * Saves the transport settings, the port, the trigger and the rows, then finishes with result
     * code WoliActivity.UDP_SETTINGS. The exit menu item calls this too.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences(
                "WOLiPrefFile", MODE_PRIVATE);

        prefs.edit().putBoolean("useUDP", UDP.isChecked()).apply();
        prefs.edit().putBoolean("useTCP", TCP.isChecked()).apply();
        prefs.edit().putBoolean("useACK", ACK.isChecked()).apply();

        int p;
        // Text that does not parse falls back to 6666. The value is then clamped into 1024..49151,
        // so "80" is saved as 1024 and "70000" as 49151.
        try {
            p = Integer.parseInt(PORT.getText().toString());
        } catch (NumberFormatException e) {
            p = 6666;
            e.printStackTrace();
        }
        if (p < 1024) p = 1024;
        if (p > 49151) p = 49151;
        prefs.edit().putInt("UDP-Port", p).apply();

        prefs.edit().putString("UDPTrigger", TRIGGER.getText().toString()).apply();

        DatabaseHandler db = new DatabaseHandler(this);
        if (dataArray != null)
            db.setUDP(dataArray);
        db.close();

// Return
        Intent returnIntent = new Intent();
        // "SettingsSaved" is always true here. "NeedPermission" tells the caller whether a Volume
        // or Screen function was picked during this visit.
        Bundle bundle = new Bundle();
        bundle.putBoolean("SettingsSaved", true);
        bundle.putBoolean("NeedPermission", needpermisson);

        returnIntent.putExtras(bundle);
        setResult(WoliActivity.UDP_SETTINGS, returnIntent);

        finish();
    }

    /**
     * The rows must be loaded before the adapter is built. The item click listener must be a
     * myOnClickListener, because both dialog callbacks and onDestroy cast it to that type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_udp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        DatabaseHandler db = new DatabaseHandler(this);
        dataArray = db.getUDP();
        db.close();

        udpset = new UDPSet(this, dataArray);

        dataList = (ListView) findViewById(R.id.udplistview);
        dataList.setItemsCanFocus(true);
        dataList.setAdapter(udpset);
        dataList.setOnItemClickListener(new myOnClickListener());

        SharedPreferences prefs = getSharedPreferences(
                "WOLiPrefFile", MODE_PRIVATE);

        PORT = (TextView) findViewById(R.id.TextUDPPort);
        // The defaults used when nothing is stored are port 6666, trigger "wolido:", UDP on, and
        // TCP and ACK off.
        PORT.setText(String.valueOf(prefs.getInt("UDP-Port", 6666)));

        TRIGGER = (TextView) findViewById(R.id.TextUDPTrigger);
        TRIGGER.setText(prefs.getString("UDPTrigger", "wolido:"));

        UDP = (CheckBox) findViewById(R.id.useudp);
        UDP.setChecked(prefs.getBoolean("useUDP", true));

        TCP = (CheckBox) findViewById(R.id.usetcp);
        TCP.setChecked(prefs.getBoolean("useTCP", false));

        ACK = (Switch) findViewById(R.id.useack);
        ACK.setChecked(prefs.getBoolean("useACK", false));

        // A true "WOListarted" extra disables the trigger, transport and port fields, while the
        // row list stays editable. When the extra is absent, all fields stay enabled.
        if (getIntent().hasExtra("WOListarted")) {
            boolean b = getIntent().getBooleanExtra("WOListarted", false);
            TRIGGER.setEnabled(!b);
            UDP.setEnabled(!b);
            TCP.setEnabled(!b);
            PORT.setEnabled(!b);
            ACK.setEnabled(!b);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.udp_settings, menu);
        return true;
    }

    /**
     * Saves the rows again, so they are stored even when the activity ends without onBackPressed.
     * It also dismisses the popup last opened by a row tap, if one exists.
     */
    @Override
    protected void onDestroy() {
        DatabaseHandler db = new DatabaseHandler(this);
        if (dataArray != null)
            db.setUDP(dataArray);
        db.close();

        myOnClickListener myl = (myOnClickListener) dataList.getOnItemClickListener();
        if ((myl != null)
                && (myl.popupWindow != null)) {
            myl.popupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle presses on the action bar items
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.Baddline:
                if (udpset != null) {
// add a default
                    udpset.add(new UDPItem());
                    dataList.deferNotifyDataSetChanged();

                    FragmentManager fm = getFragmentManager();

                    int initial = 0;
                    // When more rows exist, the dialog's ID argument becomes the ID of the row
                    // before the one just added, plus one. With only that row present, the
                    // argument is 0.
                    if ((udpset.getCount() > 1)) {
                        // For example, if the row before the new one has ID 4, the dialog receives
                        // 5.
                        UDPItem w = udpset.getItem(udpset.getCount() - 2);
                        if (w != null) {
                            initial = w.ID + 1;
                        }
                    }

                    UDPsetDialog setDlg = UDPsetDialog.newInstance(initial, "", "");
                    // Being non-cancelable means back or a tap outside cannot close the dialog. It
                    // closes only through its OK or Cancel button, so the blank row is either
                    // filled in or removed.
                    setDlg.setCancelable(false);
                    // The "NewItem" tag is how both callbacks tell this dialog apart from an edit
                    // dialog.
                    setDlg.show(fm, "NewItem");

                    res = true;
                }
                break;
            case R.id.udpexit:
                onBackPressed();
                res = super.onOptionsItemSelected(item);
                break;
            case R.id.help:
                // Each press of help switches the help text between shown and gone.
                TextView t = (TextView) findViewById(R.id.udphelp);
                if (t.getVisibility() == View.GONE)
                    t.setVisibility(View.VISIBLE);
                else
                    t.setVisibility(View.GONE);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataList.deferNotifyDataSetChanged();
    }

    /**
     * Handles the popup's buttons for the row at Pos. Every click first closes the popup and
     * clears the pressed look that onItemClick set on the row view.
     */
    private class PopUpClickListener implements View.OnClickListener {
        PopupWindow popupWindow;
        int Pos = 0;
        View oldView;

        @Override
        public void onClick(View v) {

            if (popupWindow != null)
                popupWindow.dismiss();
            if (oldView != null) {
                oldView.setPressed(false);
            }

            UDPItem w = null;
            // w stays null when the list is empty, so edit and delete then do nothing to the rows.
            if (udpset.getCount() > 0)
                w = udpset.getItem(Pos);

            switch (v.getId()) {
                case R.id.editButton:
                    FragmentManager fm = getFragmentManager();
                    if (w != null) {
                        // The result comes back through UDPDialogPositiveClick under the
                        // "EditItem" tag. That method finds the row through
                        // myOnClickListener.myPos, which holds the same position as Pos from the
                        // tap that opened this popup.
                        UDPsetDialog setDlg = UDPsetDialog.newInstance(w.ID, w.func, w.txt);
                        setDlg.show(fm, "EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;
                case R.id.deleteButton:
                    if (w != null)
                        udpset.remove(w);
                    // Setting the adapter again refreshes the list after the removal.
                    dataList.setAdapter(udpset);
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
     * Item click listener for the row list. It records the tapped position for
     * UDPDialogPositiveClick and replaces any open popup with a new one for the tapped row.
     */
    private class myOnClickListener implements AdapterView.OnItemClickListener {
        PopupWindow popupWindow;
        int myPos;

        @Override
        public void onItemClick(AdapterView<?> a, View v, int pos, long id) {

            myPos = pos;

            if (popupWindow != null)
                popupWindow.dismiss();
            v.setPressed(true);

            Context context = getBaseContext();
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = null;
            if (layoutInflater != null) {
                popupView = layoutInflater.inflate(R.layout.popup, null, false);
            }

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // showAsDropDown places the popup below the row's bottom edge plus the offsets. An x
            // offset of 100 moves it 100 px right, and a y offset of -height + 50 puts its top 50
            // px below the row's top.
            popupWindow.showAsDropDown(v, 100, -v.getHeight() + 50);

            ImageButton editButton = null;
            if (popupView != null)
                editButton = (ImageButton) popupView.findViewById(R.id.editButton);

            ImageButton deleteButton = null;
            if (popupView != null)
                deleteButton = (ImageButton) popupView.findViewById(R.id.deleteButton);

            ImageButton exitButton = null;
            if (popupView != null)
                exitButton = (ImageButton) popupView.findViewById(R.id.exitButton);

            // One listener serves all three buttons. It carries the row position, the row view and
            // the popup it must close.
            PopUpClickListener myl = new PopUpClickListener();
            myl.Pos = pos;
            myl.oldView = v;
            myl.popupWindow = popupWindow;

            if (editButton != null)
                editButton.setOnClickListener(myl);

            if (deleteButton != null)
                deleteButton.setOnClickListener(myl);

            if (exitButton != null)
                exitButton.setOnClickListener(myl);

        }
    }
}

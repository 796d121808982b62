/*
 * Settings screen that lists stored browse entries (an ID from 0 to 255 plus a URL), lets the user
 * add, edit and delete them, and keeps a WoliBrowser on/off preference. onCreate loads the rows
 * from DatabaseHandler into dataArray and shows them through a Browseset adapter. Tapping a row
 * opens a popup whose buttons edit or delete that row. Adding and editing go through
 * BrowsesetDialog, which calls back BrowseDialogPositiveClick or BrowseDialogNegativeClick, and
 * the tapped position reaches those callbacks through the item-click listener's myPos.
 * onBackPressed writes the switch and the rows back and returns a result to the caller, and
 * onDestroy writes the rows again.
 */
package at.asp1.woli;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class Browse_Settings extends AppCompatActivity implements BrowsesetDialog.BrowseDialogListener {

    /**
     * Rows as loaded in onCreate; this list is handed to the adapter, is scanned by the new-ID
     * search and is what onBackPressed and onDestroy write back.
     */
    private ArrayList<BrowseItem> dataArray;

    private Browseset browseset = null;
    private ListView dataList = null;

    private Switch switchWoliBrowser;

    /**
     * Handles the three popup buttons for one row; myOnClickListener sets Pos, oldView and
     * popupWindow before attaching it.
     */
    private class PopUpClickListener implements View.OnClickListener {
        int Pos=0;
        View oldView ;
        PopupWindow popupWindow;

        @Override
        public void onClick(View view) {
            // Every button first closes the popup and releases the row's pressed look, so the exit
            // button needs no work of its own.
            if (popupWindow!=null) popupWindow.dismiss();
            if (oldView!=null) oldView.setPressed(false);

            BrowseItem info = null;
            // Pos is the row index captured when the popup opened; the count check avoids getItem
            // on an empty adapter.
            if (browseset.getCount() > 0)
                info = browseset.getItem(Pos);


            switch (view.getId()){
                case R.id.editButton:
                    // an Dialog für Edition den mitgebrachen String senden
                    FragmentManager fm = getFragmentManager();
                    if (info != null) {
                        // The EditItem tag makes BrowseDialogPositiveClick update the row at
                        // myListener.myPos rather than the last row.
                        BrowsesetDialog dialog = BrowsesetDialog.newInstance(info.ID, info.url);
                        dialog.show(fm, "EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;

                case R.id.deleteButton:
                    if (info != null) browseset.remove(info);

                    // Setting the adapter again makes the list redraw without the removed row.
                    dataList.setAdapter(browseset);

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
     * Opens the action popup for a tapped row. myPos keeps the tapped index for
     * BrowseDialogPositiveClick, and popupWindow is kept so a second tap or onDestroy can dismiss
     * the open popup.
     */
    private class myOnClickListener implements AdapterView.OnItemClickListener {
        int myPos;
        PopupWindow popupWindow;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            View myView;
            myPos=i;
            ImageButton myButton = null;

            // Only one popup is open at a time, so the previous one is closed before a new one is
            // built.
            if (popupWindow!=null) popupWindow.dismiss();

            // original-View soll gedrückt aussehen
            view.setPressed(true);

            // PopUp inflaten
            LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            myView = (layoutInflater != null) ? layoutInflater.inflate(R.layout.popup,null,false) : null;
            popupWindow = new PopupWindow(myView, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            // The popup sits 100 pixels right of the row's left edge and is pulled up by the row
            // height minus 50, so for a 120-pixel row the offset is -70 and its top lands 50
            // pixels below the row's top.
            popupWindow.showAsDropDown(view, 100, -view.getHeight() + 50);

            if (myView!=null) myButton = (ImageButton) myView.findViewById(R.id.editButton);
            ImageButton deleteButton = null;
            if (myView!=null) deleteButton = (ImageButton) myView.findViewById(R.id.deleteButton);
            ImageButton exitButton = null;
            if (myView!=null) exitButton = (ImageButton) myView.findViewById(R.id.exitButton);


            // A new listener per popup carries this row's index, view and popup, so the buttons
            // act on the row that was tapped.
            PopUpClickListener popUpListener = new PopUpClickListener();
            popUpListener.Pos=myPos;
            popUpListener.oldView=view;
            popUpListener.popupWindow=popupWindow;
            if (myButton!=null) myButton.setOnClickListener(popUpListener);
            if (deleteButton!=null) deleteButton.setOnClickListener(popUpListener);
            if (exitButton!=null)   exitButton.setOnClickListener(popUpListener);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_browse);

        //get the data from DB
        DatabaseHandler db = new DatabaseHandler(this);
        // The handler is closed right after reading; onBackPressed and onDestroy open their own
        // handlers to write.
        dataArray = db.getBrowse();
        db.close();

        browseset = new Browseset(this,dataArray);

        dataList = (ListView)findViewById(R.id.browselistview);
        dataList.setItemsCanFocus(true);
        dataList.setAdapter(browseset);

        // ClickEventhandler einbinden
        dataList.setOnItemClickListener(new myOnClickListener());

        switchWoliBrowser = (Switch) findViewById(R.id.switchWoliBrowser);
        // The switch starts from the WoliBrowser flag in the private WOLiPrefFile preferences,
        // false if it was never saved.
        SharedPreferences settings = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
        boolean myWolibrow;
        myWolibrow = settings.getBoolean("WoliBrowser",false);
        switchWoliBrowser.setChecked(myWolibrow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataList.deferNotifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browse_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.browseexit:
                // onBackPressed saves and finishes the activity before the call falls through to
                // the base handler.
                onBackPressed();
                return super.onOptionsItemSelected(item);

            case R.id.help:
                // The help item toggles the help text between visible and gone.
                TextView help = (TextView) findViewById(R.id.browsehelp);
                if (help.getVisibility() == View.GONE) {
                    help.setVisibility(View.VISIBLE);
                } else {
                    help.setVisibility(View.GONE);
                }
                return true;

            case R.id.Baddline: {
                FragmentManager fm = getFragmentManager();
                // The new ID starts one past the last row's ID, or 0 for an empty list, and is
                // reset to 0 outside the spinner's 0..255 range; a last ID of 255 gives 256 and so
                // 0.
                int newID = 0;
                BrowseItem myItem;

                if (browseset.getCount() > 0) {
                    myItem = browseset.getItem(browseset.getCount() - 1);

                    if (myItem != null) newID = myItem.ID + 1;
                }

                if ((newID < 0) || (newID > 255)) newID = 0;

                // Skip IDs already in use, passing over the rows again until a pass moves nothing
                int seen;
                // One pass can miss a clash when a smaller used ID comes later in the list: with
                // IDs [1, 0] and newID 0, pass one reaches 1, pass two reaches 2, and pass three
                // changes nothing, ending at 2. Increments stop at 255, which bounds the loop.
                do {
                    seen = newID;
                    for (BrowseItem b: dataArray) {
                        if (newID == b.ID && newID < 255) newID++;
                    }
                } while (newID != seen);



                /* Neues Element einfügen und anschliesend in dataListView anzeigen */
                browseset.add(new BrowseItem());

                // An empty placeholder row was just appended; the NewItem callbacks treat the last
                // row as that placeholder, filling it on OK and removing it on cancel.
                dataList.deferNotifyDataSetChanged();
                BrowsesetDialog dialog = BrowsesetDialog.newInstance(newID,"");
                // The dialog cannot be cancelled, so it closes only through its buttons and one of
                // the two callbacks settles the placeholder.
                dialog.setCancelable(false);
                dialog.show(fm, "NewItem");
            }

            return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        // Saves the switch state and the rows, then returns a result before finishing; the exit
        // menu item also ends up here.
        settings = getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
        editor = settings.edit();

        editor.putBoolean("WoliBrowser", switchWoliBrowser.isChecked());
        editor.apply();

        DatabaseHandler db = new DatabaseHandler(this);

        if (dataArray != null) db.setBrowse(dataArray);
        db.close();


        Intent res = new Intent();
        Bundle resb = new Bundle();

        //dummy
        resb.putBoolean("SettingsSaved", true);
        res.putExtras(resb);

        // The caller gets result code WoliActivity.BROWSE_SETTINGS, with SettingsSaved set to
        // true.
        setResult(WoliActivity.BROWSE_SETTINGS, res);

        finish();
    }

    @Override
    protected void onDestroy() {
        // Rows are written here too, so they are stored even when the activity ends without
        // onBackPressed; the open popup is dismissed before the window goes away.
        DatabaseHandler db = new DatabaseHandler(this);

        if (dataArray != null) db.setBrowse(dataArray);
        db.close();


        myOnClickListener myListener=(myOnClickListener) dataList.getOnItemClickListener();
        if (myListener!=null) {
            if (myListener.popupWindow!=null) myListener.popupWindow.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void BrowseDialogPositiveClick(DialogFragment dialog) {
        // Writes the dialog's ID and URL into one row. For NewItem that row is the last one, the
        // placeholder added by the Baddline item; for an edit it is the index saved by the
        // item-click listener.
        BrowsesetDialog BrwsDialog = (BrowsesetDialog) dialog;
        BrowseItem info = null;
        myOnClickListener myListener = (myOnClickListener) dataList.getOnItemClickListener();
        int position = 0;

        if (BrwsDialog.getTag().equals("NewItem")) {
            // new browse address
            if (browseset.getCount() > 0) {
                position= browseset.getCount() - 1;
            }

        } else {
            if (myListener != null) position = myListener.myPos;
        }

        // replace the item in the adapter with the edited values
        if (position < browseset.getCount()) {
            // The row is taken out, changed and inserted back at the same index, so the list order
            // is kept; an index past the end leaves the list untouched.
            info = browseset.getItem(position);
            if (info != null) {
                browseset.remove(info);

                info.ID = BrwsDialog.selectedID;
                info.url = BrwsDialog.enteredUrl;
                if (info != null) browseset.insert(info, position);
            }
        }



        // Setting the adapter again and invalidating the views redraws every row with the new
        // values.
        dataList.setAdapter(browseset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }

    @Override
    public void BrowseDialogNegativeClick(DialogFragment dialog) {
        BrowsesetDialog BrwsDialog = (BrowsesetDialog) dialog;

        // Cancelling a new entry removes the placeholder that Baddline appended at the end;
        // cancelling an edit leaves the list unchanged.
        if (BrwsDialog != null)
            if (BrwsDialog.getTag().equals("NewItem") && browseset.getCount() > 0) {
                // new item
                BrowseItem info = browseset.getItem(browseset.getCount() - 1);
                browseset.remove(info);
                dataList.deferNotifyDataSetChanged();
            }
    }
}

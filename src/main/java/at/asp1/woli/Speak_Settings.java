/*
 * Lists speech entries (an ID and a text) loaded from DatabaseHandler and lets the user add, edit
 * and delete them. The list from the database is also the backing list of the Speakset adapter, so
 * changes made through the adapter land in dataArray, which onBackPressed and onDestroy write back
 * with setSpeech. Tapping a row opens a popup with edit, delete and exit buttons. Edit and the
 * Saddline menu item open a SpeaksetDialog tagged "EditItem" or "NewItem", and the dialog
 * callbacks use that tag to pick which row to change. Adding first appends a blank item, which a
 * cancelled "NewItem" dialog removes again.
 */
package at.asp1.woli;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class Speak_Settings extends AppCompatActivity implements SpeaksetDialog.SpeakDialogListener {

    /**
     * Adapter over dataArray; its add, insert and remove change dataArray itself, which is the
     * list that gets saved.
     */
    private Speakset speakset = null;
    private ListView dataList = null;
    private ArrayList<SpeakItem> dataArray;

    /**
     * Only a "NewItem" cancel has an effect: it removes the last row, which is the blank
     * placeholder appended by the Saddline menu item. An "EditItem" cancel leaves the list as it
     * is.
     */
    @Override
    public void SpeakDialogNegativeClick(DialogFragment dialog) {
        SpeaksetDialog myDialog = (SpeaksetDialog) dialog;
        if (myDialog != null) {
            String Tag = myDialog.getTag();
            if (Tag.equals("NewItem")) {
                if (speakset.getCount() > 0) {
                    SpeakItem myItem = speakset.getItem(speakset.getCount() - 1);
                    speakset.remove(myItem);
                    dataList.deferNotifyDataSetChanged();
                }
            }
        }
    }

    /**
     * For "NewItem" the row to update is the last one, which is the placeholder; otherwise it is
     * the position last tapped, read from myOnClickListener.myPos. The item is taken out and
     * reinserted at the same position with the dialog's ID and text.
     */
    @Override
    public void SpeakDialogPositiveClick(DialogFragment dialog) {
        SpeaksetDialog myDialog = (SpeaksetDialog) dialog;
        int pos = 0;
        myOnClickListener myLst = (myOnClickListener) dataList.getOnItemClickListener();
        String Tag = myDialog.getTag();
        if (Tag.equals("NewItem")) {
            if (speakset.getCount() > 0)
                pos = speakset.getCount()-1;
            else pos = 0;
        } else if (myLst != null)
            pos = myLst.myPos;
        SpeakItem myItem;
        // If the position is past the end, for example after that row was deleted, nothing is
        // changed.
        if (speakset.getCount() > pos) {
            if (speakset.getItem(pos) != null) {
                myItem = speakset.getItem(pos);

                if (myItem != null) {
                    speakset.remove(myItem);
                    myItem.ID = myDialog.selectedID;
                    myItem.text = myDialog.enteredText;
                    speakset.insert(myItem, pos);
                }
            }
        }
        // Re-setting the adapter and invalidating the views makes every visible row redraw with
        // the new values.
        dataList.setAdapter(speakset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }

    /**
     * Saves the current list to the database, then returns result code WoliActivity.SPEAK_SETTINGS
     * with "SettingsSaved" set to true before finishing.
     */
    @Override
    public void onBackPressed() {
        DatabaseHandler db;
        db = new DatabaseHandler(Speak_Settings.this);

        db.setSpeech(dataArray);
        db.close();

        Intent intent = new Intent();
        Bundle conData = new Bundle();
        conData.putBoolean("SettingsSaved", true);
        intent.putExtras(conData);
        setResult(WoliActivity.SPEAK_SETTINGS, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_speak);
        DatabaseHandler db;
        db = new DatabaseHandler(Speak_Settings.this);

        // Reading all speech items
        dataArray = db.getSpeech();
        db.close();
        // The adapter receives the same list object, so edits made through the adapter change
        // dataArray.
        speakset = new Speakset(this, dataArray);

        dataList = (ListView) findViewById(R.id.speaklistview);
        dataList.setItemsCanFocus(true);
        dataList.setAdapter(speakset);
        // Only one listener instance is installed; other methods get its myPos and popupWindow
        // back through getOnItemClickListener.
        dataList.setOnItemClickListener(new myOnClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.speak_settings, menu);
        return true;
    }

    /**
     * Saving here as well keeps the edits when the activity ends without the back key; a popup
     * that is still showing is dismissed.
     */
    @Override
    protected void onDestroy() {
        DatabaseHandler db;
        db = new DatabaseHandler(Speak_Settings.this);

        if (dataArray != null)
            db.setSpeech(dataArray);
        db.close();
        myOnClickListener myLst = (myOnClickListener) dataList.getOnItemClickListener();
        if (myLst != null)  {
            if (myLst.popupWindow != null) {
                myLst.popupWindow.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean erg;
        switch (item.getItemId()) {
            // Proposes an ID one above the last row's ID, but only when the list has more than one
            // row; otherwise it proposes 0. A value outside 0–255 falls back to 0.
            case R.id.Saddline:
                FragmentManager fm = getFragmentManager();
                int id = 0;
                SpeakItem myItem;
                if ((speakset.getCount() > 1) && (speakset.getItem(speakset.getCount() - 1) != null)) {
                    myItem = speakset.getItem(speakset.getCount() - 1);
                    id = myItem.ID + 1;
                }
                else
                    id = 0;
                if ((id > 255) || (id < 0)) id = 0;
                // Passes bump the ID past each matching entry, stopping at 255, until a pass
                // moves nothing.
                int seen;
                // With IDs [6, 3, 7] and a start of 6, the first pass moves to 7 on the 6 and to 8
                // on the 7; the second pass moves nothing, so the loop ends at 8.
                do {
                    seen = id;
                    for (SpeakItem nextItem: dataArray) {
                        if ((id == nextItem.ID) && (id < 255)) id++;
                    }
                } while (id != seen);
                // A blank placeholder row goes in before the dialog opens; OK overwrites this last
                // row and Cancel removes it.
                speakset.add(new SpeakItem());
                dataList.deferNotifyDataSetChanged();

                SpeaksetDialog speakDialog = SpeaksetDialog.newInstance(id,"");
                // Not cancellable, so the dialog closes only through OK or Cancel, and both of
                // them resolve the placeholder.
                speakDialog.setCancelable(false);
                speakDialog.show(fm,"NewItem");
                erg = true;
                break;
            case R.id.help:
                // The help text toggles between hidden and shown on each press.
                TextView text = (TextView) findViewById(R.id.speakhelp);
                if (text.getVisibility() == TextView.GONE)
                    text.setVisibility(TextView.VISIBLE);
                else
                    text.setVisibility(TextView.GONE);
                erg = true;
                break;
            // There is no break here, so after onBackPressed the default branch also runs and
            // supplies the return value.
            case R.id.speakexit:
                onBackPressed();
            default:
                erg = super.onOptionsItemSelected(item);
                break;
        }
        return erg;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list each time the activity comes back to the foreground.
        dataList.deferNotifyDataSetChanged();
    }

    /**
     * Handles the three popup buttons for the row at Pos; each press first closes the popup and
     * clears the row's pressed state.
     */
    private class PopUpClickListener implements View.OnClickListener {
        int Pos = 0;
        View oldView;
        PopupWindow popupWindow;
        @Override
        public void onClick(View v) {
            if (popupWindow != null)  {
                popupWindow.dismiss();
            }
            if (oldView != null) {
                oldView.setPressed(false);
            }
            SpeakItem myItem = null;
            // Pos was captured when the popup opened, not read at the time of the click.
            if (speakset.getCount() > 0)
                myItem = speakset.getItem(Pos);
            switch (v.getId()){
                case R.id.editButton:
                    FragmentManager fm = getFragmentManager();
                    if (myItem != null) {
                        // Tagged "EditItem", so SpeakDialogPositiveClick updates the row at
                        // myOnClickListener.myPos rather than the last row.
                        SpeaksetDialog speakDialog = SpeaksetDialog.newInstance(myItem.ID,myItem.text);
                        speakDialog.show(fm,"EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;
                // Delete continues into the default branch to refresh the list; exit only closes
                // the popup, which was done above.
                case R.id.deleteButton:
                    if (myItem != null)
                        speakset.remove(myItem);
                    dataList.setAdapter(speakset);
                default:
                    dataList.deferNotifyDataSetChanged();
                    dataList.invalidate();
                    break;
                case R.id.exitButton:
                    break;
            }
        }
    }
    /**
     * Records the tapped position in myPos and shows the popup for that row, shifted 100 px right
     * and raised by the row height minus 50 so it overlaps the row. It keeps the last popup so the
     * next tap and onDestroy can dismiss it.
     */
    private class myOnClickListener implements android.widget.AdapterView.OnItemClickListener {
        PopupWindow popupWindow;
        int myPos;
        @Override
        public void onItemClick(AdapterView<?> parent, View clickedView, int position,
                                long id) {
            myPos = position;
            if (popupWindow != null)  {
                popupWindow.dismiss();
            }
            clickedView.setPressed(true);
            LayoutInflater inflat = (LayoutInflater) Speak_Settings.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popup = null;
            // If no inflater is returned, popup stays null and the button lookups below are
            // skipped.
            if (inflat != null) {
                popup = inflat.inflate(R.layout.popup, null, false);
            }
            popupWindow = new PopupWindow(
                    popup,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            popupWindow.showAsDropDown(clickedView,100,-clickedView.getHeight()+50);
            ImageButton eButton = null;
            if (popup != null)
                eButton= (ImageButton) popup.findViewById(R.id.editButton);
            ImageButton delButton = null;
            if (popup != null)
                delButton = (ImageButton) popup.findViewById(R.id.deleteButton);
            ImageButton exButton = null;
            if (popup != null)
                exButton = (ImageButton) popup.findViewById(R.id.exitButton);
            // Each tap gets a fresh button listener carrying this position, the row view and the
            // popup.
            PopUpClickListener clicker = new PopUpClickListener();
            clicker.Pos = myPos;
            clicker.oldView = clickedView;
            clicker.popupWindow = popupWindow;
            if (eButton != null)
                eButton.setOnClickListener(clicker);
            if (delButton != null)
                delButton.setOnClickListener(clicker);
            if (exButton != null)
                exButton.setOnClickListener(clicker);
        }
    }
}

/*
 * Shows the alerts loaded from DatabaseHandler in a ListView through the Alertset adapter, and
 * writes them back when the screen is left by back, by the exit menu item or by destruction.
 * Tapping a row opens a popup with edit, delete and exit buttons. Edit and the add menu item open
 * AlertsetDialog, whose OK and cancel buttons call back into AlertDialogPositiveClick and
 * AlertDialogNegativeClick. dataArray is the same list the adapter wraps, so the adapter's add,
 * remove and insert change what gets saved. An added row starts as an empty AlertItem at the end,
 * which the dialog fills in on OK or removes on cancel.
 */
package at.asp1.woli;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class Alert_Settings extends AppCompatActivity implements AlertsetDialog.AlertDialogListener {

    private Alertset alertset =null;
    /**
     * Alerts read in onCreate; the adapter holds this same list, so its edits are what
     * onBackPressed and onDestroy write back.
     */
    private ArrayList<AlertItem> dataArray;

    /**
     * Its item click listener is a myOnClickListener, which AlertDialogPositiveClick and onDestroy
     * cast back to read the tapped position and the open popup.
     */
    ListView  dataList=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_alert);

        // The handler is opened only for the read and closed at once; each save below opens its
        // own.
        DatabaseHandler dbhandle=new DatabaseHandler(this);
        dataArray=dbhandle.getAlerts();
        dbhandle.close();

        alertset=new Alertset(this, dataArray);
        dataList= findViewById(R.id.alertlistview);
        dataList.setItemsCanFocus(true);
        dataList.setAdapter(alertset);
        dataList.setOnItemClickListener(new myOnClickListener());
    }

    // *************************************************
    // Exit with Saving the Settings to memory
    // *************************************************
    @Override
    public void onBackPressed() {
        DatabaseHandler dbhandle=new DatabaseHandler(this);
        if (dataArray !=null) dbhandle.setAlerts(dataArray);
        dbhandle.close();

        // The result carries SettingsSaved=true with WoliActivity.ALERT_SETTINGS as result code,
        // which the calling activity can check.
        Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        b.putBoolean("SettingsSaved",true);
        resultIntent.putExtras(b);
        setResult(WoliActivity.ALERT_SETTINGS,resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alert_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int newID;

        switch (item.getItemId()) {
            // Saves and finishes through onBackPressed, then also passes the item to the
            // superclass.
            case R.id.alertexit:
                onBackPressed();
                return super.onOptionsItemSelected(item);
            case R.id.Naddline:
                if (alertset!=null) {
                    final FragmentManager fm = getFragmentManager();
                    //find a free ID
                    if (alertset.getCount()>1){
                        AlertItem lastitem=alertset.getItem(alertset.getCount()-1);
                        if (lastitem!=null)
                            newID=lastitem.ID+1;

                        else newID=0;
                    }
                    else newID=0;
                    // A start outside 1..255 becomes 1: for example 0 with one row or none, or 256
                    // after a last ID of 255.
                    if (newID>255 | newID<1) newID=1;
                    // Each pass in list order steps newID up each time it equals an ID seen,
                    // and stops at 255; passes repeat until one moves nothing. For example, IDs
                    // 1,2,3 with a start of 1 give 2, then 3, then 4.
                    int seen;
                    do {
                        seen = newID;
                        for (AlertItem lineitem:dataArray)
                            if (newID==lineitem.ID&&newID<255){
                                newID++;
                            }
                    } while (newID != seen);
                     //add new row
                    alertset.add(new AlertItem());
                    // The blank row stays last until the dialog's OK fills it or cancel removes
                    // it; both handlers find it through the "NewItem" tag as the last row. The
                    // dialog gets the free ID and empty fields.
                    dataList.deferNotifyDataSetChanged();
                    AlertsetDialog.newInstance(newID,"","",0,0,"","").show(fm,"NewItem");
                    return true;
                }
                else return false;
            case R.id.help:
                // Each press of help toggles this text between shown and gone.
                TextView tv= findViewById(R.id.alerthelp);
                if (tv.getVisibility()==View.GONE) tv.setVisibility(View.VISIBLE);
                else
                    tv.setVisibility(View.GONE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void AlertDialogPositiveClick(DialogFragment dialog) {
      AlertsetDialog adialog =(AlertsetDialog) dialog;
      AlertItem currentItem;

        myOnClickListener clicklist=(myOnClickListener)dataList.getOnItemClickListener();
        int pos=0;
        // A new item is the blank row appended by the add menu item, so it is the last row; an
        // edit uses the position last tapped, kept in the list's click listener.
        if (dialog.getTag().equals("NewItem")) {
            if (alertset.getCount()>0) pos=alertset.getCount()-1;
        }
        else
        {
            if (clicklist!=null) pos = clicklist.myPos;
        }
        // pos stays 0 for an empty list or a missing listener; this check then skips the update
        // when 0 is not a valid row.
        if (pos<alertset.getCount()) {
            currentItem=alertset.getItem(pos);
            if (currentItem!=null){
                // The item is removed, updated with the dialog's values and reinserted at the same
                // position, so the adapter notifies the list and the row keeps its place.
                alertset.remove(currentItem);
                currentItem.ID=adialog.selectedID;
                currentItem.title=adialog.enteredTitle;
                currentItem.message=adialog.enteredMessage;
                currentItem.icon=adialog.selectedIcon;
                currentItem.sound=adialog.selectedSound;
                currentItem.feedback=adialog.enteredFeedback;
                currentItem.action=adialog.enteredAction;
                alertset.insert(currentItem,pos);
            }

        }
        // Re-setting the adapter and invalidating the views redraws every row with the changed
        // item.
        dataList.setAdapter(alertset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }

    @Override
    public void AlertDialogNegativeClick(DialogFragment dialog) {
        AlertItem currentItem;
        AlertsetDialog adialog =(AlertsetDialog) dialog;
        if (adialog!=null){
            // Only a cancelled new item needs undoing, by removing its blank last row; a cancelled
            // edit leaves the list as it was.
            if (adialog.getTag().equals("NewItem"))
            if (alertset.getCount()>0) {
                currentItem = alertset.getItem(alertset.getCount() - 1);
                alertset.remove(currentItem);
                dataList.deferNotifyDataSetChanged();
            }

        }
    }

    /**
     * Handles the three popup buttons for one tapped row; Pos, oldView and popupWindow are set by
     * myOnClickListener before the buttons get this listener.
     */
    private class PopUpClickListener implements View.OnClickListener
    {
        PopupWindow popupWindow;
        int Pos;
        View oldView;

        @Override
        public void onClick(View v) {
            // Any button first closes the popup and unmarks the row.
            if (popupWindow!=null) popupWindow.dismiss();
            if (oldView!=null) oldView.setPressed(false);
            // determine selected lineitem
            AlertItem selectedItem=null;
            // Pos was taken when the row was tapped; the count check avoids getItem on an empty
            // list.
            if (alertset.getCount()>0)
             selectedItem=alertset.getItem(Pos);

            switch (v.getId()) {
                case R.id.exitButton:
                    break;
                case R.id.editButton:
                    if (selectedItem!=null){
                        // Edit uses the tag "EditItem", so on OK the positive handler takes the
                        // row position from myOnClickListener.myPos.
                        final FragmentManager fm = getFragmentManager(); // show Dialog if item exist
                        AlertsetDialog.newInstance(selectedItem.ID, selectedItem.title, selectedItem.message,selectedItem.icon, selectedItem.sound, selectedItem.feedback, selectedItem.action).show(fm, "EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;
                case R.id.deleteButton:
                    // The row leaves the shared list at once; it is written to the database only
                    // when the screen saves on leaving.
                    if (selectedItem!=null) alertset.remove(selectedItem); // delete item if exist
                    dataList.setAdapter(alertset);
                    break;

                default:
                    dataList.deferNotifyDataSetChanged();
                    dataList.invalidate();
                }
        }
    }

    /**
     * Keeps the tapped position in myPos, which the edit dialog's OK handler later reads, and
     * shows the popup for that row.
     */
    private class myOnClickListener implements  AdapterView.OnItemClickListener
    {
        PopupWindow popupWindow;
        int myPos;

        @Override
        public void onItemClick(AdapterView<?> adapterView, final View v, int position, long id) {
            myPos = position;
            // Only one popup is kept: the previous one is dismissed before a new one replaces it.
            if (popupWindow!=null) popupWindow.dismiss();

            v.setPressed(true); // mark pressed row

            LayoutInflater layoutInflater= (LayoutInflater)Alert_Settings.this.getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView=null;
            if (layoutInflater!=null) popupView=layoutInflater.inflate(R.layout.popup, null,false);

            popupWindow=new PopupWindow(popupView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            // Places the popup 100 pixels right of the row's left edge and 50 pixels below its
            // top, so it overlaps the row.
            popupWindow.showAsDropDown(v,100,-v.getHeight()+50);

            ImageButton editButton=null;
            if (popupView!=null)
                editButton = popupView.findViewById(R.id.editButton);
            ImageButton deleteButton=null;
            if (popupView!=null)
                deleteButton = popupView.findViewById(R.id.deleteButton);
            ImageButton exitButton=null;
            if (popupView!=null)
                exitButton=popupView.findViewById(R.id.exitButton);

            // A new listener per tap carries this row's position, view and popup to all three
            // buttons.
            final PopUpClickListener clickListener = new PopUpClickListener();
            clickListener.Pos = myPos;
            clickListener.oldView = v;
            clickListener.popupWindow=popupWindow;

            if (editButton!=null)   editButton.setOnClickListener(clickListener);
            if (deleteButton!=null) deleteButton.setOnClickListener(clickListener);
            if (exitButton!=null) exitButton.setOnClickListener(clickListener);

        }
    }

    @Override
    protected void onDestroy() {
        // Saves the list again as onBackPressed does, so edits are written even when the activity
        // ends without back.
        DatabaseHandler dbhandle=new DatabaseHandler(this);
        if (dataArray !=null) dbhandle.setAlerts(dataArray);
        dbhandle.close();
        myOnClickListener clickListener = (myOnClickListener) dataList.getOnItemClickListener();
        // An open popup is dismissed so it is not left showing once the activity is gone.
        if (clickListener != null) if (clickListener.popupWindow != null) clickListener.popupWindow.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the list to refresh from the adapter when the screen comes back.
        dataList.deferNotifyDataSetChanged();
    }
}

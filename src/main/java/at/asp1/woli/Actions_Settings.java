package at.asp1.woli;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Editor for the action list. The list is loaded from the database in onCreate and written back on
 * back press and in onDestroy.
 */
public class Actions_Settings extends AppCompatActivity implements ActionsetDialog.ActionDialogListener {

    private Actionset actionset = null;
    private ArrayList<ActionItem> dataArray;
    private ListView dataList = null;

    @Override
    public void ActionDialogNegativeClick(DialogFragment dialog) {
        // When cancelling the new item dialog, also remove its blank list entry
        ActionsetDialog newDialog = (ActionsetDialog) dialog;
        // Only the dialog opened from Actionsaddline has this tag, and its blank entry is expected
        // to still be the last row.
        if ((newDialog != null) && newDialog.getTag().equals("NewItem")){
            if  (actionset.getCount() > 0) {
                ActionItem newItem = actionset.getItem(actionset.getCount() - 1);
                this.actionset.remove(newItem);
                dataList.deferNotifyDataSetChanged();
            }
        }
    }

    @Override
    public void ActionDialogPositiveClick(DialogFragment dialog) {
        int listPos = 0;
        // get selected values from dialog
        ActionsetDialog selectorDialog = (ActionsetDialog)dialog;
        // Get selected handler
        myOnClickListener onClickListener = (myOnClickListener) this.dataList.getOnItemClickListener();
        // A new item fills the blank last row. An edit reuses the position of the last row tapped.
        if (selectorDialog.getTag().equals("NewItem")) {
            if (actionset.getCount() > 0) {
                listPos = this.actionset.getCount() - 1; // the blank entry added for the new item
            }
        } else {
            if (onClickListener != null) {
                listPos = onClickListener.myPos; // insert at previous item list position
            }
        }
        // This guard skips the update when the stored position is no longer inside the list.
        if (listPos < this.actionset.getCount()) {
            ActionItem actionItem = actionset.getItem(listPos);
            if (actionItem != null) {
                // Removing and reinserting at the same index keeps the row's place in the list
                // while the adapter is notified of the change.
                this.actionset.remove(actionItem);
                // The dialog reports the spinner position 0..2, so adding 1 gives the shown ID
                // 1..3.
                actionItem.ID = selectorDialog.selectedID + 1;
                actionItem.text = selectorDialog.enteredText;
                actionItem.action = selectorDialog.selectedAction;
                actionItem.icon = selectorDialog.selectedIcon;
                actionItem.option = selectorDialog.enteredOption;
                // add / update entry at previous item list position
                this.actionset.insert(actionItem, listPos);
            }
        }
        // Setting the adapter again makes the list rebuild every row with the new values.
        this.dataList.setAdapter(this.actionset);
        this.dataList.deferNotifyDataSetChanged();
        this.dataList.invalidateViews();
    }

    @Override
    public void onBackPressed() {
        DatabaseHandler db = new DatabaseHandler(this);
        // dataArray is the list the Actionset adapter wraps, so adds, edits and removals made
        // through the adapter are saved here.
        if (dataArray != null)
            db.setActions(dataArray);
        db.close(); // Closing database connection
        Intent i = new Intent();
        Bundle bExtra = new Bundle();
        bExtra.putBoolean("SettingsSaved",true);
        i.putExtras(bExtra);
        // Result code 88 with the "SettingsSaved" extra reports the save to the caller.
        setResult(WoliActivity.ACTIONS_SETTINGS,i);
        finish();        // and exit.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_actions);
        DatabaseHandler db = new DatabaseHandler(this);
        dataArray = db.getActions();
        db.close(); // Closing database connection
        actionset = new Actionset(this,dataArray);
        dataList = (ListView) findViewById(R.id.listview);
        dataList.setItemsCanFocus(true);
        dataList.setAdapter(actionset);
        dataList.setOnItemClickListener(new myOnClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Save the data
        DatabaseHandler db = new DatabaseHandler(this);
        if (dataArray != null)
            db.setActions(dataArray);
        db.close(); // Closing database connection
        myOnClickListener onClickListener = (myOnClickListener) this.dataList.getOnItemClickListener();
        if ((onClickListener != null) && (onClickListener.popupWindow != null)) {
            onClickListener.popupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int iID;
        boolean ok = true;
        switch (item.getItemId()) {
            // Toggle the help text
            case R.id.help:
                TextView tv = (TextView) findViewById(R.id.actionshelp);
                if (tv.getVisibility() == View.GONE)
                    tv.setVisibility(View.VISIBLE);
                else
                    tv.setVisibility(View.GONE);
                break;
            // Add a new Item to ListView
            case R.id.Actionsaddline:
                FragmentManager fm = getFragmentManager();
                iID = 0;
                // Take the ID of the last entry in the list to define a new ID
                if (actionset.getCount() > 0) {
                    ActionItem lastItem = actionset.getItem(actionset.getCount() - 1);
                    if (lastItem != null)
                        iID = lastItem.ID + 1; // Use last entry ID +1
                }
                // IDs cycle through 1..3 to stay within the dialog's ID spinner. For example, a
                // last ID of 3 gives 4, which becomes 1.
                if (iID > 3) iID = 1; // restart new ID with 1 when it exceeds 3
                // prepare a new blank item
                actionset.add(new ActionItem());
                dataList.deferNotifyDataSetChanged();
                // open a new dialog for entering the data
                ActionsetDialog addDialog = ActionsetDialog.newInstance(iID,"",0,0,"");
                // Not cancelable, so the dialog closes only through OK or Cancel, both of which
                // deal with the blank entry.
                addDialog.setCancelable(false);
                addDialog.show(fm, "NewItem");
                break;
            // Exit settings activity
            case R.id.actionsexit:
                // There is no break here, so after onBackPressed control continues into the
                // default case.
                onBackPressed();
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // refresh and redraw Actionset, else some fields would be blank
        dataList.deferNotifyDataSetChanged();
    }

    /**
     * Records the last tapped position, which ActionDialogPositiveClick reads for edits, and keeps
     * at most one popup open.
     */
    private class myOnClickListener implements AdapterView.OnItemClickListener {

        PopupWindow popupWindow;
        int myPos;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            myPos = position;
            // Any previous popup is closed before a new one opens, so only one is ever shown.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            // Set element focused
            view.setPressed(true);
            // Create popup around selected item
            LayoutInflater inflater = (LayoutInflater) Actions_Settings.this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = null;
            if (inflater != null) {
                layout = inflater.inflate(R.layout.popup, null, false);
            }
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // set popup start position below element
            popupWindow.showAsDropDown(view, 100, -view.getHeight() + 50);
            // Prepare the buttons in the popup
            ImageButton editButton = null;
            if (layout != null) {
                editButton = (ImageButton) layout.findViewById(R.id.editButton);
            }
            ImageButton deleteButton = null;
            if (layout != null) {
                deleteButton = (ImageButton) layout.findViewById(R.id.deleteButton);
            }
            ImageButton cancelButton = null;
            if (layout != null) {
                cancelButton = (ImageButton) layout.findViewById(R.id.exitButton);
            }
            // set onClick handlers for popup and pass parameters
            PopUpClickListener popUpClickListener = new PopUpClickListener();
            popUpClickListener.Pos = position;
            popUpClickListener.oldView = view;
            popUpClickListener.popupWindow = popupWindow;
            // link the detected actions to the handler
            if (editButton != null) {
                editButton.setOnClickListener(popUpClickListener);
            }
            if (deleteButton != null) {
                deleteButton.setOnClickListener(popUpClickListener);
            }
            if (cancelButton != null) {
                cancelButton.setOnClickListener(popUpClickListener);
            }
        }
    }

    /**
     * One instance serves all three popup buttons and dispatches on the clicked view's ID.
     */
    private class PopUpClickListener implements View.OnClickListener {

        PopupWindow popupWindow;
        View oldView;
        int Pos;

        @Override
        public void onClick(View v) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (oldView != null) {
                oldView.setPressed(false);
            }
            // get ActionItem from List
            ActionItem actionItem = null;
            // Pos is the position captured when the popup was opened.
            if (actionset.getCount() > 0) {
                actionItem = actionset.getItem(Pos);
            }
            switch (v.getId()) {
                case R.id.editButton:
                    FragmentManager fm = getFragmentManager();
                    if (actionItem != null) {
                        ActionsetDialog editDialog = ActionsetDialog.newInstance(actionItem.ID,actionItem.text,actionItem.icon,actionItem.action,actionItem.option);
                        // The "EditItem" tag makes the positive handler update the row at the
                        // tapped position rather than the last row.
                        editDialog.show(fm, "EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;
                case R.id.deleteButton:
                    // Remove item from list
                    if ((actionItem != null)) {
                        actionset.remove(actionItem);
                    }
                    dataList.setAdapter(actionset);
                    break;
                case R.id.exitButton:
                    // For exit we have nothing to do here
                    break;
                default:
                    dataList.deferNotifyDataSetChanged();
                    dataList.invalidate();
                    break;
            }
        }
    }
}

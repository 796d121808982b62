/*
 * Lets the user view and edit the list of notifications, each with an ID, title, message, icon,
 * sound and feedback text. The list is read from DatabaseHandler in onCreate and written back in
 * onBackPressed and onDestroy. The Notificationset adapter is built on dataArray, so its add,
 * remove and insert edit the list that gets saved. Tapping a row opens a popup whose edit and
 * delete buttons act on that row. Edit and the add-line menu item open a NotificationsetDialog
 * tagged "EditItem" or "NewItem", and the two callbacks use that tag to pick the row to update or
 * drop.
 */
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class Notification_Settings extends AppCompatActivity implements NotificationsetDialog.NotificationDialogListener{
    private Notificationset notificationset=null;
    private ListView dataList=null;
    /**
     * Backing list of the adapter; it is saved when the activity is left or destroyed.
     */
    private ArrayList<NotificationItem> dataArray;

    @Override
    public void NotificationDialogNegativeClick(DialogFragment dialog)
    {
        NotificationsetDialog tempdialog=(NotificationsetDialog)dialog;
        if (tempdialog!=null) {
            // Only a cancelled "NewItem" changes the list: it removes the blank placeholder that
            // the add-line item appended as the last row.
            if (tempdialog.getTag().equals("NewItem")) {
                if (notificationset.getCount() > 0) {
                    NotificationItem DataRecord = notificationset.getItem(notificationset.getCount() - 1);
                    notificationset.remove(DataRecord);
                    dataList.deferNotifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void NotificationDialogPositiveClick(DialogFragment dialog)
    {
        NotificationsetDialog tempdialog=(NotificationsetDialog)dialog;
        myOnClickListener tempListener = (myOnClickListener) dataList.getOnItemClickListener();
        // Pos is the last row, the placeholder, for "NewItem", and the last tapped row for
        // "EditItem". When the list is empty Pos stays 0 and the bound check below skips the
        // update.
        int Pos = 0;
        if (tempdialog.getTag().equals("NewItem")) {
            if (notificationset.getCount() > 0) {
                Pos = notificationset.getCount() - 1;
            }
        } else {
            if (tempListener != null) {
                Pos = tempListener.myPos;
            }
        }

        if (Pos < notificationset.getCount()) {
            NotificationItem temp = notificationset.getItem(Pos);
            if (temp != null) {
                // Removing the record, updating all six fields and inserting it at the same index
                // keeps the row in place and lets the adapter register the change. Example: for a
                // new entry in a list of 3 rows, Pos is 2; the placeholder is taken out and put
                // back at 2 with the dialog's values.
                notificationset.remove(temp);
                temp.ID = tempdialog.selectedID;
                temp.message = tempdialog.enteredMessage;
                temp.feedback = tempdialog.enteredFeedback;
                temp.title = tempdialog.enteredTitle;
                temp.icon = tempdialog.selectedIcon;
                temp.sound = tempdialog.selectedSound;

                notificationset.insert(temp, Pos);
            }
        }
        // Reattaching the adapter and invalidating the views makes every visible row rebind.
        dataList.setAdapter(notificationset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }

    /**
     * Handles the popup's edit, delete and exit buttons for the row at Pos; myOnClickListener sets
     * its fields before the buttons receive it.
     */
    private class PopUpClickListener implements View.OnClickListener {
        int Pos=0;
        PopupWindow popupWindow;
        View oldView;

        @Override
        public void onClick(View v) {
            DialogFragment newFragment = null;
            NotificationItem DataRecord = null;
            FragmentManager fm = null;

            // Each button closes the popup and clears the pressed look of the tapped row before
            // acting.
            if (popupWindow!=null) {
                popupWindow.dismiss();
            }
            if (oldView!=null) {
                oldView.setPressed(false);
            }

            if (notificationset.getCount()>0) {
                DataRecord=notificationset.getItem(Pos);
            }

            switch (v.getId()) {
                case R.id.editButton:
                    fm = getFragmentManager();
                    if (DataRecord != null) {
                        // The dialog is seeded with every field of the record; the "EditItem" tag
                        // makes the positive callback write to the row in myPos.
                        newFragment = NotificationsetDialog.newInstance(DataRecord.ID, DataRecord.title,
                                DataRecord.message, DataRecord.icon, DataRecord.sound, DataRecord.feedback);
                        newFragment.show(fm, "EditItem");

                        // These refresh calls run as soon as the dialog is shown, before the user
                        // answers; the actual update happens in NotificationDialogPositiveClick.
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;
                case R.id.deleteButton:
                    if (DataRecord != null) {
                        notificationset.remove(DataRecord);
                    }
                    // Resetting the adapter redraws the list without the removed row.
                    dataList.setAdapter(notificationset);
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
     * Opens the row popup and remembers which row was tapped, for the edit result.
     */
    private class myOnClickListener implements AdapterView.OnItemClickListener {
        int myPos;
        PopupWindow popupWindow;

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            myPos=position;
            // Closes the popup from an earlier tap, so only one is open at a time.
            if (popupWindow!=null) {
                popupWindow.dismiss();
            }
            v.setPressed(true);

            LayoutInflater layoutInflater
                    = (LayoutInflater) getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = null;
            if (layoutInflater!=null) {
                popupView = layoutInflater.inflate(R.layout.popup, null, false);
            }

            popupWindow = new PopupWindow(
                    popupView,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The popup is placed 100 pixels in from the row's left edge, with its top 50 pixels
            // below the row's top, so it overlaps the tapped row.
            popupWindow.showAsDropDown(v, 100, -v.getHeight()+50);

            ImageButton popupEdit = null;
            if (popupView!=null) {
                popupEdit = (ImageButton) popupView.findViewById(R.id.editButton);
            }
            ImageButton popupDelete = null;
            if (popupView!=null) {
                popupDelete = (ImageButton) popupView.findViewById(R.id.deleteButton);
            }
            ImageButton popupExit = null;
            if (popupView!=null) {
                popupExit = (ImageButton) popupView.findViewById(R.id.exitButton);
            }

            // Each tap gets its own listener, which holds the position, row and popup for all
            // three buttons.
            PopUpClickListener popup = new PopUpClickListener();
            popup.Pos=myPos;
            popup.oldView=v;
            popup.popupWindow=popupWindow;

            if (popupEdit!=null) {
                popupEdit.setOnClickListener(popup);
            }
            if (popupDelete!=null) {
                popupDelete.setOnClickListener(popup);
            }
            if (popupExit!=null) {
                popupExit.setOnClickListener(popup);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Saves the list before the result is set and the activity finishes.
        DatabaseHandler mydatabase = new DatabaseHandler(this);  // Global DB

        if (dataArray != null) {
            mydatabase.setNotifications(dataArray);
        }
        mydatabase.close();

        Intent returnIntent = new Intent();
        Bundle returnParameter = new Bundle();
        returnParameter.putBoolean("SettingsSaved", true);
        returnIntent.putExtras(returnParameter);
        // The result code is WoliActivity.NOTIFICATION_SETTINGS, and SettingsSaved is always true.
        setResult(WoliActivity.NOTIFICATION_SETTINGS, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_notification);

        DatabaseHandler mydatabase = new DatabaseHandler(this);  // Global DB
        dataArray = mydatabase.getNotifications();
        mydatabase.close();

        // The adapter is built on dataArray itself, so its edits reach the list that is saved.
        notificationset = new Notificationset(this, dataArray);

        dataList = (ListView) findViewById(R.id.listview);

        dataList.setItemsCanFocus(true);
        dataList.setAdapter(notificationset);
        dataList.setOnItemClickListener(new myOnClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notification_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saving again here keeps the edits when the activity ends without going through
        // onBackPressed.
        DatabaseHandler mydatabase = new DatabaseHandler(this);  // Global DB

        if (dataArray != null) {
            mydatabase.setNotifications(dataArray);
        }
        mydatabase.close();

        // Dismisses the last popup so it is not left on a window that is being torn down.
        myOnClickListener tempListener = (myOnClickListener) dataList.getOnItemClickListener();
        if (tempListener != null) {
            if (tempListener.popupWindow != null) {
                tempListener.popupWindow.dismiss();
            }
        }
        super.onDestroy();
     }

    @Override
    protected void onResume() {
         super.onResume();

         dataList.deferNotifyDataSetChanged();
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.notifexit) {
            onBackPressed();
        }
        // Toggles the notificationhelp text between shown and gone.
        if (id==R.id.help) {
            TextView helpButton=(TextView) findViewById(R.id.notificationhelp);
            if (helpButton.getVisibility()==View.GONE) {
                helpButton.setVisibility(View.VISIBLE);
            } else {
                helpButton.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == R.id.Naddline) {
            DialogFragment newFragment = null;
            FragmentManager fm = getFragmentManager();

            int newID=0;
            int nextID=0;

            // The candidate is one past the last row's ID, used only when the list has more than
            // one row; with zero or one rows the search starts at 0.
            if (notificationset.getCount()>1) {
                NotificationItem DataRecord = notificationset.getItem(notificationset.getCount() - 1);
                if (DataRecord != null) {
                    nextID = DataRecord.ID + 1;
                }
            }
            // Notification IDs stay within 0 to 255; any other candidate restarts the search at 0.
            if ((nextID<0)||(nextID>255)) {
                nextID=0;
            }

            // Step past IDs already used in the list, again until a pass moves nothing
            int seen;
            // Passes repeat until one changes nothing, because a raise can hit an ID met earlier
            // in the pass; the candidate stops at 255. Example: with rows holding IDs 0 and 1, the
            // last ID gives 2, no row has 2, so the new ID is 2. With a single row of ID 0, the
            // candidate starts at 0, the first pass raises it to 1, and the next pass changes
            // nothing, so the new ID is 1.
            do {
                seen = nextID;
                for (NotificationItem listItem : dataArray) {
                    if ((nextID==listItem.ID)&&(nextID<255)) {
                        nextID++;
                    }
                }
            } while (nextID != seen);
            newID=nextID;

            // A blank placeholder is appended for the dialog result; the positive callback fills
            // it and the negative one removes it.
            notificationset.add(new NotificationItem());
            dataList.deferNotifyDataSetChanged();

            // A new entry starts with empty title, message and feedback, and with icon and sound
            // 0, following the same argument order as the edit call.
            newFragment = NotificationsetDialog.newInstance(newID, "", "",0,0,"");
            // The dialog cannot be dismissed with back or an outside touch, so the placeholder is
            // settled through the dialog's buttons.
            newFragment.setCancelable(false);
            newFragment.show(fm, "NewItem");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

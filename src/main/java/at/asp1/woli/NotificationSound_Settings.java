/*
 * Lets the user view and edit the list of notification sounds. Each entry pairs an ID with a
 * sound. The list is read from DatabaseHandler in onCreate and written back in onBackPressed and
 * onDestroy. It is shown through a NotificationSoundset adapter built on dataArray, so the
 * adapter's add, remove and insert change the same list that gets saved. Tapping a row opens a
 * popup whose edit and delete buttons act on that row. Edit and the add-line menu item open a
 * NotificationSoundDialog tagged "EditItem" or "NewItem", and the two dialog callbacks use that
 * tag to decide which row to update or drop.
 */
package at.asp1.woli;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class NotificationSound_Settings extends AppCompatActivity implements NotificationSoundDialog.SoundDialogListener {
    /**
     * Request code passed with the storage permission request in onCreate;
     * onRequestPermissionsResult ignores it.
     */
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 6;
    private NotificationSoundset soundset=null;
    private ListView dataList=null;
    /**
     * List loaded from the database; it backs soundset and is the list saved on leaving.
     */
    private ArrayList<NotificationSoundItem> dataArray;

    @Override
    public void NotificationDialogNegativeClick(DialogFragment dialog)
    {
        NotificationSoundDialog tempdialog=(NotificationSoundDialog)dialog;
        if (tempdialog!=null) {
            // Only a cancelled "NewItem" changes the list: it removes the blank placeholder that
            // the add-line menu item appended as the last row; a cancelled edit leaves everything
            // as it was.
            if (tempdialog.getTag().equals("NewItem")) {
                if (soundset.getCount() > 0) {
                    NotificationSoundItem DataRecord = soundset.getItem(soundset.getCount() - 1);
                    soundset.remove(DataRecord);
                    dataList.deferNotifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void NotificationDialogPositiveClick(DialogFragment dialog)
    {
        NotificationSoundDialog tempdialog=(NotificationSoundDialog)dialog;
        myOnClickListener tempListener = (myOnClickListener) dataList.getOnItemClickListener();
        // Pos picks the row to overwrite. For "NewItem" it is the last row, the placeholder
        // appended before the dialog opened; for "EditItem" it is the row last tapped, remembered
        // by the item click listener in myPos. With an empty list Pos stays 0 and the bound check
        // below skips the update.
        int Pos = 0;
        if (tempdialog.getTag().equals("NewItem")) {
            if (soundset.getCount() > 0) {
                Pos = soundset.getCount() - 1;
            }
        } else {
            if (tempListener != null) {
                Pos = tempListener.myPos;
            }
        }

        if (Pos < soundset.getCount()) {
            NotificationSoundItem temp = soundset.getItem(Pos);
            if (temp != null) {
                // The record is taken out, changed and put back at the same index, so it keeps its
                // place and the adapter registers the change through its own remove and insert.
                // Example: editing row 2 of 4 leaves 3 rows after the remove, then inserts the
                // record at 2 again.
                soundset.remove(temp);
                temp.ID = tempdialog.selectedID;
                temp.sound = tempdialog.selectedSound;

                soundset.insert(temp, Pos);
            }
        }
        // Reattaching the adapter and invalidating the views makes every visible row rebind with
        // the new ID and sound.
        dataList.setAdapter(soundset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is not evaluated
    }

    /**
     * Handles the popup's edit, delete and exit buttons; myOnClickListener fills Pos, popupWindow
     * and oldView before handing this listener to the buttons.
     */
    private class PopUpClickListener implements View.OnClickListener {
        int Pos=0;
        PopupWindow popupWindow;
        View oldView;

        @Override
        public void onClick(View v) {
            DialogFragment newFragment = null;
            NotificationSoundItem DataRecord = null;
            FragmentManager fm = null;

            // Every button first closes the popup and clears the pressed look given to the row
            // when it was tapped.
            if (popupWindow!=null) {
                popupWindow.dismiss();
            }
            if (oldView!=null) {
                oldView.setPressed(false);
            }

            // Pos is the row the popup was opened for; the record stays null only when the list is
            // empty.
            if (soundset.getCount()>0) {
                DataRecord=soundset.getItem(Pos);
            }

            switch (v.getId()) {
                case R.id.editButton:
                    fm = getFragmentManager();
                    if (DataRecord != null) {
                        newFragment = NotificationSoundDialog.newInstance(DataRecord.ID, DataRecord.sound);
                        // The "EditItem" tag makes NotificationDialogPositiveClick write the
                        // result to the row in myPos rather than to the last row.
                        newFragment.show(fm, "EditItem");
                    }
                    break;
                case R.id.deleteButton:
                    if (DataRecord != null) {
                        soundset.remove(DataRecord);
                    }
                    // Resetting the adapter redraws the list without the removed row.
                    dataList.setAdapter(soundset);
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
     * Opens the edit/delete/exit popup beside a tapped row and remembers the position for a later
     * edit result.
     */
    private class myOnClickListener implements AdapterView.OnItemClickListener {
        /**
         * Position of the last tapped row; NotificationDialogPositiveClick reads it for
         * "EditItem".
         */
        int myPos;
        /**
         * Popup currently shown, kept so that a new tap or onDestroy can dismiss it.
         */
        PopupWindow popupWindow;

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            myPos=position;
            // The popup from an earlier tap is closed first, so only one is open at a time.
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
            // The popup is placed 100 pixels in from the row's left edge. The vertical offset of
            // minus the row height plus 50 puts its top 50 pixels below the row's top, so it
            // overlaps the row instead of hanging below it.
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

            // Each tap gets its own listener carrying the position, row view and popup, shared by
            // all three buttons.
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
        // Writes the edited list back before the result is set and the activity finishes.
        DatabaseHandler mydatabase = new DatabaseHandler(this);  // Global DB

        if (dataArray != null) {
            mydatabase.setNotificationsounds(dataArray);
        }
        mydatabase.close();

        Intent returnIntent = new Intent();
        Bundle returnParameter = new Bundle();
        returnParameter.putBoolean("SettingsSaved", true);
        returnIntent.putExtras(returnParameter);
        // The result code is WoliActivity.NOTIFICATIONSOUND_SETTINGS, and the extra SettingsSaved
        // is always true.
        setResult(WoliActivity.NOTIFICATIONSOUND_SETTINGS, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_sound);

        DatabaseHandler mydatabase = new DatabaseHandler(this);  // Global DB
        dataArray = mydatabase.getNotificationsounds();
        mydatabase.close();

        // The adapter wraps dataArray itself, so edits made through soundset reach the list that
        // onBackPressed and onDestroy save.
        soundset = new NotificationSoundset(this, dataArray);
        dataList = (ListView) findViewById(R.id.listviewsound);

        dataList.setItemsCanFocus(true);
        dataList.setAdapter(soundset);
        dataList.setOnItemClickListener(new myOnClickListener());

        // Read access to external storage is requested only on Android 6.0 and later, and only
        // when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notificationsound_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saving again here keeps the edits when the activity ends without going through
        // onBackPressed.
        DatabaseHandler mydatabase = new DatabaseHandler(this);  // Global DB

        if (dataArray != null) {
            mydatabase.setNotificationsounds(dataArray);
        }
        mydatabase.close();

        // The last popup is dismissed so it is not left on a window that is going away.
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
        if (id == R.id.soundexit) {
            onBackPressed();
        }
        // Help toggles the soundhelp text between shown and gone.
        if (id == R.id.help) {
            TextView helpButton=(TextView) findViewById(R.id.soundhelp);
            if (helpButton.getVisibility()==View.GONE) {
                helpButton.setVisibility(View.VISIBLE);
            } else {
                helpButton.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == R.id.Saddline) {
            DialogFragment newFragment = null;
            FragmentManager fm = getFragmentManager();

            int newID=0;
            int nextID=0;
            // The candidate ID is one past the last row's ID, but only when the list holds more
            // than one row. With zero or one rows it stays 0, and the range check below turns it
            // into 1.
            if (soundset.getCount()>1) {
                NotificationSoundItem DataRecord = soundset.getItem(soundset.getCount() - 1);
                if (DataRecord != null) {
                    nextID = DataRecord.ID + 1;
                }
            }

            // Sound IDs are kept between 1 and 255; any other candidate restarts the search at 1.
            if ((nextID<1)||(nextID>255)) {
                nextID=1;
            }

            // Step past IDs already used in the list, again until a pass moves nothing
            int seen;
            // Each pass raises the candidate whenever it equals a used ID. Passes repeat until one
            // changes nothing, because a raise can land on an ID already passed in list order.
            // Example: with IDs in order 3, 2 and candidate 2, the first pass gives 3, the second
            // gives 4, and the third changes nothing, so the new ID is 4. The candidate never
            // exceeds 255, so if 255 is in use the result is 255.
            do {
                seen = nextID;
                for (NotificationSoundItem listItem : dataArray) {
                    if ((nextID==listItem.ID)&&(nextID<255)) {
                        nextID++;
                    }
                }
            } while (nextID != seen);
            newID=nextID;

            // A blank item is appended as the row the dialog result will fill; the positive
            // callback overwrites the last row and the negative one removes it.
            soundset.add(new NotificationSoundItem());
            dataList.deferNotifyDataSetChanged();

            newFragment = NotificationSoundDialog.newInstance(newID, getResources().getString(R.string.nosoundfile));
            // The dialog cannot be dismissed with back or an outside touch, so the placeholder is
            // settled through the dialog's buttons.
            newFragment.setCancelable(false);
            newFragment.show(fm, "NewItem");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user edit the launcher table, a list of numeric IDs each bound to an app package.
 * onCreate loads the list from DatabaseHandler and hands that same ArrayList to a LauncherSet
 * adapter, so the adapter's add, remove and insert change dataArray directly, and onBackPressed
 * and onDestroy write it back. Tapping a row opens a popup whose buttons edit or delete it; the
 * add menu item appends a blank placeholder and opens LaunchersetDialog on it. The dialog reports
 * back through the two LAUNCHERDialogListener methods, which tell add from edit by the fragment
 * tag, "NewItem" or "EditItem".
 */
package at.asp1.woli;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.List;

@SuppressWarnings("JavaDoc")
public class Launcher_Settings extends AppCompatActivity implements LaunchersetDialog.LAUNCHERDialogListener {
    private LauncherSet launcherset=null;
    private ListView dataList=null;
    /**
     * This is the list object the adapter wraps, and it is what gets saved.
     */
    private ArrayList<LauncherItem> dataArray;
    /**
     * Package-visible because LaunchersetDialog falls back to this list when its static app list
     * is unset.
     */
    ArrayList<LaunchersetDialog.appInfo> Apps;

    /**
     * Row click handler. It keeps the last clicked position and the open popup, so
     * LauncherDialogPositiveClick and onDestroy can reach both through
     * dataList.getOnItemClickListener().
     */
    private class myOnClickListener implements android.widget.AdapterView.OnItemClickListener{
        int myPos;
        PopupWindow popupWindow;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            myPos = position;
            // Only one popup is kept open at a time; a new row tap closes the previous one.
            if (popupWindow != null) popupWindow.dismiss();
            // show the list view as dropdown
            view.setPressed(true);
            LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = null;
            if (inflater != null) {
                popupView = inflater.inflate(R.layout.popup, null, false);
            }
            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The y offset counts from the row's bottom, so -height+50 places the popup 50 px
            // below the row's top, overlapping the row, and 100 px to the right.
            popupWindow.showAsDropDown(view, 100, -view.getHeight() + 50);

            ImageButton edit = null;
            if (popupView != null) {
                edit = (ImageButton) popupView.findViewById(R.id.editButton);
            }
            ImageButton delete = null;
            if (popupView != null) {
                delete = (ImageButton) popupView.findViewById(R.id.deleteButton);
            }
            ImageButton exit = null;
            if (popupView != null) {
                exit = (ImageButton) popupView.findViewById(R.id.exitButton);
            }

            //Our popup buttonlistener
            PopUpClickListener popUpClickListener = new PopUpClickListener();
            //install myPos
            popUpClickListener.Pos = position;
            //install the oldview
            popUpClickListener.oldView = view;
            //install the popupwindow
            popUpClickListener.popupWindow = popupWindow;
            //install the OnClicklistener
            if (edit != null) edit.setOnClickListener(popUpClickListener);
            if (delete != null) delete.setOnClickListener(popUpClickListener);
            if (exit != null) exit.setOnClickListener(popUpClickListener);
        }
    }

    /**
     * Handles the popup's edit, delete and exit buttons for the row at Pos, which is captured when
     * the popup opens.
     */
    private class PopUpClickListener implements View.OnClickListener {
        int Pos=0;
        View oldView=null;
        PopupWindow popupWindow=null;

        @Override
        public void onClick(View v) {
            LauncherItem temp=null;
            if (popupWindow != null) popupWindow.dismiss();
            if (oldView != null) oldView.setPressed(false);
            // getItem is only called when the adapter holds rows; with none, temp stays null and
            // neither edit nor delete touches the data.
            if (launcherset.getCount() > 0){
                temp = launcherset.getItem(Pos);
            }
            //check, what has been clicked
            switch (v.getId()) {
                case R.id.editButton:
                    //EditButton
                    FragmentManager fm = getFragmentManager();
                    if (temp != null){
                        // The tag "EditItem" marks an edit. LauncherDialogPositiveClick treats
                        // every tag other than "NewItem" this way and takes the row from myPos.
                        LaunchersetDialog dialog = LaunchersetDialog.newInstance(temp.ID,temp.APP,Apps);
                        dialog.show(fm, "EditItem");
                        dataList.deferNotifyDataSetChanged();
                        dataList.invalidate();
                    }
                    break;

                case R.id.deleteButton:
                    //DeleteButton
                    if (temp != null){
                        // remove works on the list the adapter wraps, so the row also leaves
                        // dataArray and is dropped from the next save. Re-setting the adapter then
                        // redraws the list.
                        launcherset.remove(temp);
                    }
                    dataList.setAdapter(launcherset);
                    break;

                case R.id.exitButton:
                    //Cancel Button
                    //*NOTHING*
                    break;

                //Any other view
                default:
                    dataList.deferNotifyDataSetChanged();
                    dataList.invalidate();
                    break;
            }
        }
    }

    @Override
    public void LauncherDialogPositiveClick(DialogFragment dialog) {
        int clicked=0;
        LaunchersetDialog theDialog = (LaunchersetDialog)dialog;
        myOnClickListener c = (myOnClickListener)dataList.getOnItemClickListener();

        // For a new item, the placeholder appended by the add menu is the last row, so its index
        // is count-1. For an edit, the row comes from the click listener's myPos.
        if (dialog.getTag().equals("NewItem")){
            //Clicked the AddSubmit in Dialog
            //the last entry
            if (launcherset.getCount() > 0){
                clicked=launcherset.getCount()-1;
            }
        } else {
            //Clicked the EditSubmit in Dialog
            //one of the others
            if (c != null) {
                clicked = c.myPos;
            }
        }

        //destroy the popupwindow
        if (c != null) {
            if (c.popupWindow != null) c.popupWindow.dismiss();
        }

        //if clicked is still below the max
        if (clicked < launcherset.getCount()) {
            //get the old entry
            LauncherItem temp = launcherset.getItem(clicked);
            // The item is removed, given the dialog's chosen ID and package, and inserted back at
            // the same index, so it keeps its place in the list.
            if (temp != null) {
                //remove it from array
                launcherset.remove(temp);
                //modify it
                temp.ID = theDialog.selectedid;
                temp.APP = theDialog.selectedapp.packagename;
                //and add it again
                launcherset.insert(temp, clicked);
            }
        }
        dataList.setAdapter(launcherset);
        dataList.deferNotifyDataSetChanged();
        dataList.invalidateViews();
        return;
    }

    /**
     * Builds the choices for the app spinner. A pseudo entry with package name "HOME" for the home
     * screen comes first, then one entry per installed package with its label and icon.
     * GET_ACTIVITIES fills p.activities, so with getSysPackages false, packages that declare no
     * activities are skipped; onCreate passes false.
     */
    private ArrayList<LaunchersetDialog.appInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<LaunchersetDialog.appInfo> res = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        LaunchersetDialog.appInfo newInfo;

        //PseudoApp = Homescreen
        newInfo = new LaunchersetDialog.appInfo();
        newInfo.appicon = getResources().getDrawable(R.drawable.ic_home);
        newInfo.appname = " Home-Screen";
        newInfo.packagename = "HOME";
        res.add(newInfo);

        //Now we take the real stuff
        for (PackageInfo p: packs) {
            if ((!getSysPackages) && (p.activities == null))
                continue;
            newInfo = new LaunchersetDialog.appInfo();
            newInfo.packagename = p.packageName;
            newInfo.appname = pm.getApplicationLabel(p.applicationInfo).toString();
            newInfo.appicon = p.applicationInfo.loadIcon(getPackageManager());
            res.add(newInfo);
        }
        return res;
    }

    @Override
    public void LauncherDialogNegativeClick(DialogFragment dialog) {
        LauncherItem temp;
        LaunchersetDialog theDialog = (LaunchersetDialog)dialog;
        //Canceled Dialog
        if (theDialog != null){
            // Only a cancelled add needs cleanup. The placeholder from the add menu is still the
            // last row and is removed, so no blank entry is saved. A cancelled edit leaves the
            // list unchanged.
            if (theDialog.getTag().equals("NewItem")){
                //if you are on the AddDialog get rid of
                //the temporarily added item in the adapter
                if (launcherset.getCount() > 0) {
                    temp = launcherset.getItem(launcherset.getCount() - 1);
                    launcherset.remove(temp);
                    dataList.deferNotifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Saves the list, reports SettingsSaved=true to the caller with result code
        // WoliActivity.LAUNCHER_SETTINGS, then finishes.
        DatabaseHandler myDBHandler = new DatabaseHandler(this);
        //User wants to exit, save the launcher list
        if (dataArray != null) {
            //Save everything
             myDBHandler.setLauncher(dataArray);
        }
        myDBHandler.close();
        Intent data = new Intent();
        Bundle extra= new Bundle();
        extra.putBoolean("SettingsSaved",true);
        data.putExtras(extra);
        setResult(WoliActivity.LAUNCHER_SETTINGS,data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_launcher);
        DatabaseHandler myDBHandler = new DatabaseHandler(this);
        // dataArray is handed to the adapter below, so it must be loaded before the adapter is
        // built.
        dataArray = myDBHandler.getLauncher();
        myDBHandler.close();
        //get all apps installed
        Apps = getInstalledApps(false);

        // The adapter wraps dataArray itself and looks up names and icons in Apps.
        launcherset = new LauncherSet(this,dataArray,Apps);
        dataList = (ListView) findViewById(R.id.launcherlistview);
        dataList.setItemsCanFocus(true);
        dataList.setAdapter(launcherset);

        dataList.setOnItemClickListener(new myOnClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.launcher_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saves again, so the list is kept even when the activity ends without going through
        // onBackPressed.
        DatabaseHandler myDBHandler = new DatabaseHandler(this);
        //save the launcher list
        if (dataArray != null) {
            //Save everything
            myDBHandler.setLauncher(dataArray);
        }
        myDBHandler.close();
        //Make sure to destroy the pending Popup Windows
        myOnClickListener listener = (myOnClickListener)dataList.getOnItemClickListener();
        // Dismisses a popup that is still showing, so it does not stay attached to the window of a
        // destroyed activity.
        if (listener != null){
            if (listener.popupWindow != null) listener.popupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LauncherItem temp;
        FragmentManager fm;
        int searchID=0;
        boolean retval=true;

        switch (item.getItemId()){
            // Reuses the back-press path, so the menu exit saves and returns the same result as
            // the back key.
            case R.id.launcherexit:
                //Do a normal "back" press, then let the default handling run
                onBackPressed();
                retval = super.onOptionsItemSelected(item);
                break;
            // Adds a row: it picks a free ID in 0..255, appends a blank LauncherItem as a
            // placeholder and opens a non-cancelable LaunchersetDialog tagged "NewItem" on it.
            case R.id.Baddline:
                // Find a not existing and free ID
                fm = getFragmentManager();
                // Position in List for the new function
                // always the last
                if ((launcherset.getCount() > 1) && ((temp = launcherset.getItem(launcherset.getCount()-1)) != null)){
                    // The search starts one past the last row's ID, but only when there is more
                    // than one row; with zero or one row it starts at 0.
                    searchID = temp.ID + 1;
                }
                //Ok now we have a searchID out of bounds ?
                if ((searchID > 255) || (searchID < 0)){
                    //set searchID to 0
                    searchID=0;
                }
                //Now we search through all our entries, again until a pass moves nothing
                int seen;
                // Each pass bumps searchID past every entry equal to it, never above 255. Passes
                // repeat until one leaves it unchanged, since a bump can land on an ID already
                // passed in the list. Example: IDs [2,1,0] start at 0+1=1; pass one meets 1 and
                // moves to 2, pass two meets 2 and moves to 3, and pass three changes nothing, so
                // 3 is used. searchID only grows and stops at 255, so the loop ends.
                do {
                    seen = searchID;
                    for (LauncherItem member:dataArray){
                        //and if find searchID
                        if (searchID == member.ID){
                            //check, if we can increase
                            if (searchID < 255) {
                                //if yes, do it again
                                searchID++;
                            }
                        }
                    }
                } while (searchID != seen);
                //Now create the new function with searchID
                //add a dummy, also for the adapter to walk on...
                launcherset.add(new LauncherItem());
                dataList.deferNotifyDataSetChanged();
                //and "edit" it
                LaunchersetDialog dialog = LaunchersetDialog.newInstance(searchID, "", Apps);
                // Non-cancelable, so neither back nor an outside tap can close the dialog; it ends
                // only through its buttons. Cancel runs LauncherDialogNegativeClick, which removes
                // the placeholder.
                dialog.setCancelable(false);
                dialog.show(fm,"NewItem");
                break;
            case R.id.help:
                TextView helpline = (TextView) findViewById(R.id.launcherhelp);
                // Toggles the help line. Any state other than GONE, INVISIBLE included, becomes
                // GONE.
                if (helpline.getVisibility() == View.GONE){
                    helpline.setVisibility(View.VISIBLE);
                } else {
                    helpline.setVisibility(View.GONE);
                }
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataList.deferNotifyDataSetChanged();
    }
}

/*
 * Adapter that shows each LauncherItem of the launcher list as one row with its ID, app name and
 * app icon. The name and icon are not stored in the item: getView looks up the row's package name
 * in the apps list each time it draws a row. Rows are recycled through a ViewHolderItem kept in
 * the view's tag, and every row reports itself enabled.
 */
package at.asp1.woli;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings("CanBeFinal")
class LauncherSet extends ArrayAdapter<LauncherItem>{
    private final Context context;
    private final int layoutResourceId;
    /**
     * This is the same list passed to super, so adds and removes made through the adapter show up
     * here and in the caller's list.
     */
    private final ArrayList<LauncherItem> data;
    private final ArrayList<LaunchersetDialog.appInfo> apps;

    LauncherSet(Context context, ArrayList<LauncherItem> data, ArrayList<LaunchersetDialog.appInfo> apps){
        super(context, R.layout.launcherset,data);
        this.layoutResourceId = R.layout.launcherset;
        this.context = context;
        this.data = data;
        this.apps = apps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderItem holder;

        if(row == null)
        {
            // The cast needs context to be an Activity; Launcher_Settings passes itself.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolderItem();
            holder.rowView = (LinearLayout)row.findViewById(R.id.launcherview);
            holder.launcherID = (TextView)row.findViewById(R.id.launcherID);
            holder.launcherFUNC = (TextView)row.findViewById(R.id.launcherAPP);
            holder.launcherICON = (ImageView)row.findViewById(R.id.launcherIcon);

            // The tag keeps the looked-up child views, so a recycled row skips the findViewById
            // calls.
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolderItem)row.getTag();
        }
        //fill the row
        if (data != null) {
            if ((holder.rowView != null) && (data.get(position).APP != null)) {
                holder.launcherID.setText(String.valueOf(data.get(position).ID));
                Drawable applicon = null;
                String appname = "";
                //find the matching app
                if (apps != null) {
                    if (apps.size() > 0) {
                        // Scans every app with no break, so if two entries share a package name
                        // the last one wins. With no match the name stays empty and the icon null,
                        // which also clears whatever a recycled row showed before.
                        for (LaunchersetDialog.appInfo tempmember : apps) {
                            if (tempmember.packagename.equals(data.get(position).APP)) {
                                appname = tempmember.appname;
                                applicon = tempmember.appicon;
                            }
                        }
                    }
                }
                //Set the icon and name
                holder.launcherICON.setImageDrawable(applicon);
                holder.launcherFUNC.setText(appname);
            }
        }

        return row;
    }

    static class ViewHolderItem
    {
        LinearLayout rowView;
        TextView launcherID;
        TextView launcherFUNC;
        ImageView launcherICON;
    }

    /**
     * Every row stays clickable, so the row listener in Launcher_Settings fires for every
     * position.
     */
    @Override
    public boolean isEnabled(int position) {
        //all entries are enabled
        return true;
    }
}

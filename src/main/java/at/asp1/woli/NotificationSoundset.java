/*
 * Adapter that shows each NotificationSoundItem of the given list as a row with its ID and sound
 * text. A row is inflated once, and its two TextViews are cached in a ViewHolderItem on the row's
 * tag, so recycled rows are only rebound.
 */
package at.asp1.woli;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class NotificationSoundset extends ArrayAdapter<NotificationSoundItem> {
    private final Context context;
    private final ArrayList<NotificationSoundItem> data;
    private final int layoutResourceId = R.layout.notificationsoundset;

    NotificationSoundset(Context context, ArrayList<NotificationSoundItem> data) {
        super(context, R.layout.notificationsoundset, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself enabled, so each one reacts to item clicks.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderItem holder;

        if(convertView == null)
        {
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolderItem();

            holder.NotificationID = (TextView) row.findViewById(R.id.NotificationSoundID);
            holder.NotificationSound = (TextView) row.findViewById(R.id.NotificationSound);

            row.setTag(holder);
        }
        else
        {
            // A recycled row already carries the holder stored by the branch above.
            holder = (ViewHolderItem)row.getTag();
        }

        if (data!=null) {
            holder.NotificationID.setText(String.valueOf(data.get(position).ID));
            holder.NotificationSound.setText(data.get(position).sound);
        }

        return row;
    }

    static class ViewHolderItem
    {
        TextView NotificationID;
        TextView NotificationSound;
    }
}

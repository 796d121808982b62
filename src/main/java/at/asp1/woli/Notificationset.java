/*
 * Adapter that shows each NotificationItem as a row with its ID, title, message, icon, sound and
 * feedback. A new row is inflated from notificationset, and its views are cached in a
 * ViewHolderItem on the row's tag; recycled rows reuse that holder and are only rebound. The
 * title, message and feedback table rows are hidden when their text is empty.
 */
package at.asp1.woli;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

class Notificationset extends ArrayAdapter<NotificationItem> {
    private final Context context;
    private final ArrayList<NotificationItem> data;
    private final int layoutResourceId = R.layout.notificationset;

    Notificationset(Context context, ArrayList<NotificationItem> data) {
        super(context, R.layout.notificationset, data);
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
            // The context must be an Activity, since it is cast to get the layout inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolderItem();

            holder.rowview = (LinearLayout) row.findViewById(R.id.notificationview);

            holder.NotificationTitle = (TableRow) row.findViewById(R.id.notificationTitleRow);
            holder.NotificationMessage = (TableRow) row.findViewById(R.id.notificationMessageRow);
            holder.NotificationFeedback = (TableRow) row.findViewById(R.id.notificationFeedbackRow);

            holder.NotificationID = (TextView) row.findViewById(R.id.NotificationID);
            holder.NotificationTitleText = (TextView) row.findViewById(R.id.NotificationTitleText);
            holder.NotificationMessageText = (TextView) row.findViewById(R.id.NotificationMessageText);
            holder.NotificationIcon= (ImageView) row.findViewById(R.id.NotificationIcon);
            holder.NotificationSound = (TextView) row.findViewById(R.id.NotificationsSound);
            holder.NotificationFeedbackText = (TextView) row.findViewById(R.id.NotificationFeedbackText);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolderItem)row.getTag();
        }

        // Binding is skipped when the layout has no notificationview container, which leaves the
        // row as inflated or as last bound.
        if ((data!=null) && (holder.rowview!=null)) {
            holder.NotificationID.setText(String.valueOf(data.get(position).ID));
            holder.NotificationTitleText.setText(data.get(position).title);
            holder.NotificationMessageText.setText(data.get(position).message);
            // The icon field is an index into WolisService.iconset, so it must lie within that
            // array's bounds.
            holder.NotificationIcon.setImageResource(WolisService.iconset[data.get(position).icon]);
            // The sound is shown in its string form.
            holder.NotificationSound.setText(String.valueOf(data.get(position).sound));
            holder.NotificationFeedbackText.setText(String.valueOf(data.get(position).feedback));

            // Both branches set the visibility because a recycled row keeps the visibility of the
            // item it last showed. Example: a row bound to an item without a title hides that
            // TableRow, and when it is reused for an item with a title it is shown again. Title,
            // message and feedback must not be null, since isEmpty is called on them.
            if (data.get(position).title.isEmpty()) {
                holder.NotificationTitle.setVisibility(View.GONE);
            } else {
                holder.NotificationTitle.setVisibility(View.VISIBLE);
            }
            if (data.get(position).message.isEmpty()) {
                holder.NotificationMessage.setVisibility(View.GONE);
            } else {
                holder.NotificationMessage.setVisibility(View.VISIBLE);
            }
            if (data.get(position).feedback.isEmpty()) {
                holder.NotificationFeedback.setVisibility(View.GONE);
            } else {
                holder.NotificationFeedback.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    static class ViewHolderItem
    {
        LinearLayout rowview;
        TextView NotificationID;
        TextView NotificationTitleText;
        TextView NotificationMessageText;
        ImageView NotificationIcon;
        TextView NotificationSound;
        TextView NotificationFeedbackText;

        /**
         * These are whole table rows, so an empty field hides its entire row rather than only the
         * text.
         */
        TableRow NotificationTitle;
        TableRow NotificationMessage;
        TableRow NotificationFeedback;
    }
}

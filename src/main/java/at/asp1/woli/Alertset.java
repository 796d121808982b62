/*
 * Adapts a list of AlertItem to rows of the alertset layout, one row per alert, showing its ID,
 * title, message, icon, sound, feedback and action. getView builds a row and its ViewHolderItem
 * once per new view and keeps the holder in the row's tag. On every call it refills the fields and
 * hides the title, message, feedback and action lines whose text is empty. The list passed in is
 * the one that the adapter's add, remove and insert change.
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

class Alertset extends ArrayAdapter<AlertItem> {

    @SuppressWarnings("FieldCanBeLocal")
    private final int layoutResourceId=R.layout.alertset;
    /**
     * Cast to Activity in getView to get its layout inflater, so it must be an Activity.
     */
    private final Context context;
    /**
     * Same list handed to the superclass; getView reads items from it by position.
     */
    private final ArrayList<AlertItem> data;

    Alertset(Context context, ArrayList<AlertItem> data) {
        super(context, R.layout.alertset, data);
        this.context=context;
        this.data = data;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        ViewHolderItem holder;

        // A new row is inflated and its views looked up once; a recycled row gets its holder back
        // from the tag, so the lookups are not repeated.
        if (convertView==null)
            {
            LayoutInflater  inflater=((Activity) context).getLayoutInflater();
                row= inflater.inflate(layoutResourceId,parent,false);
                holder=new ViewHolderItem();
                holder.rowView = row.findViewById(R.id.alertview);
                holder.AlertTitle=row.findViewById(R.id.alertTitleRow);
                holder.AlertMessage=row.findViewById(R.id.alertMessageRow);
                holder.AlertFeedback=row.findViewById(R.id.alertFeedbackRow);
                holder.AlertAction=row.findViewById(R.id.alertActionRow);
                holder.AlertID=row.findViewById(R.id.AlertID);
                holder.AlertTitleText= row.findViewById(R.id.AlertTitleText);
                holder.AlertMessageText=row.findViewById(R.id.AlertMessageText);
                holder.AlertIcon=row.findViewById(R.id.AlertIcon);
                holder.AlertSound=row.findViewById(R.id.AlertSoundText);
                holder.AlertFeedbackText=row.findViewById(R.id.AlertFeedbackText);
                holder.AlertActionText=row.findViewById(R.id.AlertActionText);

                row.setTag(holder);
            }
        else
        {
            holder= (ViewHolderItem) row.getTag();
        }

        // Every field is set on each call, since a recycled row still shows the previous item's
        // values.
        if (data!=null && holder.rowView!=null) {
            holder.AlertID.setText(String.valueOf(data.get(position).ID));
            holder.AlertTitleText.setText(data.get(position).title);
            holder.AlertMessageText.setText(data.get(position).message);
            // icon indexes WolisService.iconset; the dialog only offers indexes 0 up to that
            // array's length minus one.
            holder.AlertIcon.setImageResource(WolisService.iconset[data.get(position).icon]);
            holder.AlertSound.setText(String.valueOf(data.get(position).sound));
            holder.AlertFeedbackText.setText(String.valueOf(data.get(position).feedback));
            holder.AlertActionText.setText(String.valueOf(data.get(position).action));

            // hide rows without content
            if (data.get(position).title.isEmpty()) holder.AlertTitle.setVisibility(View.GONE);
            else holder.AlertTitle.setVisibility(View.VISIBLE);
            // Both branches set visibility, because a reused row may have had this line hidden for
            // another item.
            if (data.get(position).message.isEmpty()) holder.AlertMessage.setVisibility(View.GONE);
            else holder.AlertMessage.setVisibility(View.VISIBLE);
            if (data.get(position).feedback.isEmpty()) holder.AlertFeedback.setVisibility(View.GONE);
            else holder.AlertFeedback.setVisibility(View.VISIBLE);
            if (data.get(position).action.isEmpty()) holder.AlertAction.setVisibility(View.GONE);
            else holder.AlertAction.setVisibility(View.VISIBLE);
        }
        return row;
    }

    /**
     * Caches a row's views: the TableRow fields are the lines hidden when empty, and the TextView
     * and ImageView fields show the values.
     */
    static class ViewHolderItem{
        LinearLayout rowView;
        TableRow AlertFeedback;
        TableRow AlertAction;
        TextView AlertID;
        TableRow AlertTitle;
        TextView AlertTitleText;
        TableRow AlertMessage;
        TextView AlertMessageText;
        ImageView AlertIcon;
        TextView AlertSound;
        TextView AlertFeedbackText;
        TextView AlertActionText;
    }
}

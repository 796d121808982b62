/*
 * Adapter that draws ActionItem rows in a ListView. Each new row inflates the actionsset layout
 * once, caches its child views in a ViewHolderItem kept as the row's tag, and every getView call
 * refills those views from the item at that position. The same list object is handed to
 * ArrayAdapter and also kept as data.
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
import android.widget.TextView;

import java.util.ArrayList;

class Actionset extends ArrayAdapter<ActionItem> {

    private final Context context;
    private final int layoutResourceId;
    private final ArrayList<ActionItem> data;

    Actionset(Context context, ArrayList<ActionItem> actionItems) {
        super(context, R.layout.actionsset, actionItems);
        this.layoutResourceId = R.layout.actionsset;
        this.context = context;
        this.data = actionItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderItem holder;

        if (row == null) {
            // The cast needs an Activity context; any other Context throws ClassCastException
            // here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // The parent supplies layout params, and attach is false because the ListView adds the
            // row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolderItem();

            holder.rowView = (LinearLayout) row.findViewById(R.id.actionview);
            holder.ActionID = (TextView)row.findViewById(R.id.ActionID);
            holder.ActionText = (TextView)row.findViewById(R.id.ActionTitleText);
            holder.ActionAction = (TextView)row.findViewById(R.id.ActionActionText);
            holder.ActionIcon = (ImageView)row.findViewById(R.id.ActionIcon);
            holder.ActionOption = (TextView)row.findViewById(R.id.ActionOptionText);

            // Storing the holder on the row lets recycled rows skip the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolderItem) row.getTag();
        }

        if (data != null) {
            // If the layout has no actionview, the row keeps whatever text a recycled view already
            // held.
            if (holder.rowView != null) {
                holder.ActionID.setText(String.valueOf(data.get(position).ID));
                holder.ActionText.setText(data.get(position).text);
                // action and icon are used as array indexes, so a value beyond ACTIONS or
                // WolisService.iconset throws ArrayIndexOutOfBoundsException.
                holder.ActionAction.setText(ActionItem.ACTIONS[data.get(position).action]);
                holder.ActionIcon.setImageResource(WolisService.iconset[data.get(position).icon]);
                holder.ActionOption.setText(data.get(position).option);
            }
        }

        return row;
    }

    /*
     * We want to catch user input so every
     * list item is fully selectable
     */
    @Override
    public boolean isEnabled(int position)
    {
        // Returning true for every position keeps each row clickable.
        return true;
    }

    static class ViewHolderItem {
        LinearLayout rowView;
        TextView ActionID;
        TextView ActionText;
        TextView ActionAction;
        TextView ActionOption;
        ImageView ActionIcon;
    }

}

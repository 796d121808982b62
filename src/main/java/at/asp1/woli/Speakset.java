/*
 * Adapter that shows each SpeakItem as a row with its ID and text, using the speakset layout. Rows
 * are recycled through a ViewHolderItem kept in the view tag, so the view lookups run only when a
 * row is first inflated. getView reads from the same list handed to the ArrayAdapter superclass,
 * so add, insert and remove calls show up here.
 */
package at.asp1.woli;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class Speakset extends ArrayAdapter<SpeakItem> {

    private final Context context;
    private final int layoutResourceId;
    private final ArrayList<SpeakItem> data;

    Speakset(Context context, ArrayList<SpeakItem> data) {
        super(context, R.layout.speakset, data);
        layoutResourceId = R.layout.speakset;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View row = v;
        ViewHolderItem holder;
        if(row == null)
        {
            // The context must be an Activity, since its layout inflater is used; Speak_Settings
            // passes itself.
            row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);

            holder = new ViewHolderItem();
            holder.rowview = (LinearLayout) row.findViewById(R.id.speakview);
            holder.SpeakID = (TextView) holder.rowview.findViewById(R.id.SpeakID);
            holder.SpeakText = (TextView) holder.rowview.findViewById(R.id.SpeaktextText);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolderItem)row.getTag();
        }
        if (data != null) {
            if (holder.rowview != null) {
                // The numeric ID has to be turned into a string, because setText with an int would
                // be treated as a resource ID.
                holder.SpeakID.setText(String.valueOf(data.get(position).ID));
                holder.SpeakText.setText(data.get(position).text);
            }
        }
        return row;
    }

    static class ViewHolderItem
    {
        LinearLayout rowview;
        TextView SpeakID;
        TextView SpeakText;
    }
    /**
     * All rows report enabled, so a tap on any row reaches the item click listener.
     */
    @Override
    public boolean isEnabled(int position){
        return true;
    }
}

/*
 * Adapter that shows each UDPItem as a row with its func and txt strings, using the udpset layout.
 * New rows are inflated with the Activity's inflater and tagged with a ViewHolderItem, so recycled
 * rows skip the view lookups. getView reads from the same list handed to the ArrayAdapter
 * superclass, so changes made through the adapter are reflected.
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

class UDPSet extends ArrayAdapter<UDPItem> {

    private final Context context;
    private final int layoutResourceId;
    private final ArrayList<UDPItem> data;

    UDPSet(Context context, ArrayList<UDPItem> data) {
        super(context, R.layout.udpset, data);
        layoutResourceId = R.layout.udpset;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View row = v;
        ViewHolderItem holder;
        if(row == null)
        {
            // The context must be an Activity, since its layout inflater is used.
            row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);

            holder = new ViewHolderItem();
            holder.rowview = (LinearLayout) row.findViewById(R.id.udpview);
            holder.UDPFUNC = (TextView) row.findViewById(R.id.UDPFUNC);
            holder.UDPTXT = (TextView) row.findViewById(R.id.UDPTXT);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolderItem)row.getTag();
        }
        if (data != null) {
            // Text is filled in only when the row layout provided the udpview container.
            if (holder.rowview != null) {
                holder.UDPFUNC.setText(data.get(position).func);
                holder.UDPTXT.setText(data.get(position).txt);
            }
        }
        return row;
    }

    static class ViewHolderItem
    {
        LinearLayout rowview;
        TextView UDPFUNC;
        TextView UDPTXT;
    }
    /**
     * All rows report enabled, so each one can receive taps.
     */
    @Override
    public boolean isEnabled(int position){
        return true;
    }
}

/*
 * Adapter that shows each browse entry as a row with its ID in decimal and its URL, backed by the
 * list given to the constructor. Rows are inflated from R.layout.browseset and reused through a
 * ViewHolderItem stored in the row's tag, so the view lookups run only once per inflated row.
 */
package at.asp1.woli;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class Browseset extends ArrayAdapter<BrowseItem> {
    private final Context context ;
    private final int layoutResourceId;
    private final ArrayList<BrowseItem> data;

    /**
     * The context must be an Activity, because getView casts it to get a layout inflater.
     */
    Browseset(Context context, ArrayList<BrowseItem> data) {
        super(context, R.layout.browseset, data);

        this.layoutResourceId=R.layout.browseset;
        this.context = context;
        this.data = data;
    }

    @Override
    public boolean isEnabled(int position) {
    //clicking on list is allowed
    return true;
    }

    static class ViewHolderItem {
        LinearLayout  rowview;
        TextView BrowseID;
        TextView URLText;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public  View getView(int position, View convertView, ViewGroup parent){
        View myRow = convertView;
        ViewHolderItem myVH;

        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // cached in the tag; otherwise the cached holder is reused.
        if (myRow == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            myRow = inflater.inflate(layoutResourceId, parent, false);

            //... take a "Holder" and store ref to rowView layout and its cells
            myVH = new ViewHolderItem();
            myVH.rowview=(LinearLayout) myRow.findViewById(R.id.browseview);

            // Browse ID und URL einbinden
            myVH.BrowseID=(TextView) myRow.findViewById(R.id.BrowseID);
            myVH.URLText =(TextView) myRow.findViewById(R.id.URLText);
            myRow.setTag(myVH);

        } else {
            //...else get the Holder reference of the rowView object
            myVH = (ViewHolderItem) myRow.getTag();
        }

        // Text is set only when the row has its browseview container; the ID is shown as its
        // decimal string.
        if(data != null) {
            // handle filling data elements
            if (myVH.rowview != null) {
                myVH.BrowseID.setText(String.valueOf(data.get(position).ID));
                myVH.URLText.setText(data.get(position).url);
            }

        }

        return myRow;
    }
}

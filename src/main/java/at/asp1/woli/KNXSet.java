/*
 * Shows a list of KNXItem objects as rows of the knxset layout, each with the item's function and
 * group address. getView reuses recycled rows through the holder kept in the tag. It inflates new
 * rows with the context cast to Activity, so the adapter must be built with an Activity. Every row
 * reports itself enabled.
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

class KNXSet extends ArrayAdapter<KNXItem> {

	private final Context context;
	private final int layoutResourceId;

	private final ArrayList<KNXItem> data;

	KNXSet(Context context, ArrayList<KNXItem> data) {
		super(context, R.layout.knxset, data);
		this.layoutResourceId = R.layout.knxset;
		this.context = context;
		this.data = data;

	}

	// ViewHolderItem to increase efficiency of ListView
	static class ViewHolderItem {
		LinearLayout rowview;
		TextView KNXFUNC;
		TextView KNXGA;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolderItem viewHolder = null;

		if (row == null) {

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			viewHolder = new ViewHolderItem();
			viewHolder.rowview = (LinearLayout) row.findViewById(R.id.knxview);
			viewHolder.KNXFUNC = (TextView) row.findViewById(R.id.KNXFUNC);
			viewHolder.KNXGA = (TextView) row.findViewById(R.id.KNXGA);
			row.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolderItem) row.getTag();

		}

		// If a row's layout has no knxview container, its texts are left unset.
		if (data != null) {
			// set KNX items
			if (viewHolder.rowview != null) {
				// String.valueOf turns a null func into the text "null".
				viewHolder.KNXFUNC.setText(String
						.valueOf(data.get(position).func));
				viewHolder.KNXGA.setText(data.get(position).GA);
			}

		}

		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;

	}

}

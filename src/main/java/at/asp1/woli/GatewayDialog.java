/*
 * Shows a dialog with a spinner of KNX gateways taken from the fragment arguments and reports the
 * outcome to the hosting activity, which must implement GatewayDialogListener. onAttach stores the
 * activity as the listener. onCreateDialog unpacks the values for each gateway into parallel lists
 * and hands them to GatewayList, and the spinner listener keeps Selection current. The OK and
 * Cancel handlers call the listener and then clear it, so onStop reports a negative click only
 * when the dialog is removed without either button.
 */
package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import tuwien.auto.calimero.knxnetip.util.ServiceFamiliesDIB;
import tuwien.auto.calimero.link.medium.KNXMediumSettings;

public class GatewayDialog extends DialogFragment {

	// Use this instance of the interface to deliver action events
	private GatewayDialogListener mListener;
	/**
	 * Position last picked in the spinner, set by the item-selected callback below. Java starts it
	 * at 0.
	 */
	public int Selection;

	// The public interface of the dialog.
	public interface GatewayDialogListener {
		public void GatewayDialogPositiveClick(DialogFragment dialog);

		public void GatewayDialogNegativeClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Instantiate the GatewayDialogListener so we can send events
			mListener = (GatewayDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity does not implement the interface
			throw new ClassCastException(activity.toString()
					+ " must implement GatewayDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle extras;
		extras = this.getArguments();
		List<String> Names = new ArrayList<String>();
		List<Inet4Address> IPs = new ArrayList<Inet4Address>();
		List<int[]> Services = new ArrayList<int[]>();
		List<byte[]> MCAddresses = new ArrayList<byte[]>();
		List<Integer> Ports = new ArrayList<Integer>();
		List<Integer> Medium = new ArrayList<Integer>();

		// Arguments hold a count plus keys that end in an index. With count 2, the loop reads
		// Name0, MCAddress0, Services0, Address0, Port0 and Medium0, then the same keys ending in
		// 1. Without arguments or without "count", every list stays empty and the spinner has no
		// entries.
		if (extras != null && extras.containsKey("count")) {
			int GatewaysFound = extras.getInt("count");
			for (int I = 0; I < GatewaysFound; I++) {

				Names.add(extras.getString("Name" + I));
				MCAddresses.add(extras.getByteArray("MCAddress" + I));
				Services.add(extras.getIntArray("Services" + I));
				// The address is stored as a Serializable and is cast back to Inet4Address here.
				IPs.add((Inet4Address) extras.getSerializable("Address" + I));
				// Bundle.getInt yields 0 when the key is absent. The same holds for the medium on
				// the next line.
				Ports.add(extras.getInt("Port" + I));
				Medium.add(extras.getInt("Medium" + I));
			}

		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_gateway, null);
		Spinner gatewayspinner;
		Dialog dialog = null;
		// If inflation returns no view, nothing is built and the method returns a null dialog.
		if (layout != null) {
			gatewayspinner = (Spinner) layout.findViewById(R.id.gatewayspinner);
			gatewayspinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The same index selects the gateway in all six lists, because one
							// loop fills them together.
							Selection = position;

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});

			// The lists are read by position, so index i of each list must describe the same
			// gateway.
			GatewayList customlist = new GatewayList(getActivity(), Names, IPs,
					Services, MCAddresses, Ports, Medium);
			customlist.setDropDownViewResource(R.layout.list_singletext);
			gatewayspinner.setAdapter(customlist);

			builder.setView(layout)
					.setTitle(R.string.GatewayDialog_Title)
					// Add action buttons
					.setPositiveButton(R.string.OK_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
							
									mListener.GatewayDialogPositiveClick(GatewayDialog.this);
									// Clearing the listener makes the check in onStop fail, so a
									// closing OK click is reported once and is not followed by a
									// negative report.
									mListener = null;
								}
							})
					.setNegativeButton(R.string.cancel_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
					
									mListener.GatewayDialogNegativeClick(GatewayDialog.this);
									// Cleared for the same reason as after OK, so onStop adds no
									// second negative report.
									mListener = null;
								}
							});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * A dialog closed without either button, for example by Back, is reported to the host as a
	 * negative click, at most once. A stop that leaves it open, such as leaving the app for a
	 * while, reports nothing.
	 */
	public void onStop() {
		super.onStop();

		if (mListener != null && isRemoving()) {
			mListener.GatewayDialogNegativeClick(this);
		}

	}

	/**
	 * Spinner adapter over parallel gateway lists. getView draws the closed spinner with only the
	 * name. getDropDownView draws each row of the open list with name, address, port, medium and
	 * service labels.
	 */
	static class GatewayList extends ArrayAdapter<String> {

		private final Activity context;
		private final List<String> Gatewayname;
		private final List<Inet4Address> IPAddresses;
		private final List<int[]> Services;
		private final List<byte[]> MCAddresses;
		private final List<Integer> Ports;
		private final List<Integer> Medium;

		// Constructor of the ListView
		GatewayList(Activity context, List<String> Gatewayname,
				List<Inet4Address> IPAddresses, List<int[]> Services,
				List<byte[]> MCAddresses, List<Integer> Ports,
				List<Integer> Medium) {
			// The names list is the adapter's backing data, so the entry count follows its size.
			// The other lists must be at least as long.
			super(context, R.layout.list_singletext, Gatewayname);
			this.context = context;
			this.Gatewayname = Gatewayname;
			this.IPAddresses = IPAddresses;
			this.Services = Services;
			this.MCAddresses = MCAddresses;
			this.Ports = Ports;
			this.Medium = Medium;

		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			ViewHolderItem viewHolder = null;
			// Build ListView
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_gateway, parent,
						false);
				viewHolder = new ViewHolderItem();
				viewHolder.textViewName = (TextView) convertView
						.findViewById(R.id.GatewayName);
				viewHolder.textViewIP = (TextView) convertView
						.findViewById(R.id.GatewayIP);
				viewHolder.textViewMCIP = (TextView) convertView
						.findViewById(R.id.GatewayMCIP);
				viewHolder.textViewPort = (TextView) convertView
						.findViewById(R.id.GatewayPort);
				viewHolder.textViewRouting = (TextView) convertView
						.findViewById(R.id.Gatewayrouting);
				viewHolder.textViewTunneling = (TextView) convertView
						.findViewById(R.id.Gatewaytunneling);
				viewHolder.layoutMulticast = (TableRow) convertView
						.findViewById(R.id.hasMulticast);
				viewHolder.textViewMedium = (TextView) convertView
						.findViewById(R.id.KNXMEDIUM);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}
			viewHolder.textViewName.setText(Gatewayname.get(position));
			viewHolder.textViewIP.setText(IPAddresses.get(position)
					.getHostAddress());
			viewHolder.textViewPort.setText(String
					.valueOf(Ports.get(position)));
			// get strings for Knx Medium
			String[] KnxMediumSettings = getContext().getResources()
					.getStringArray(R.array.KnxMediumSettings);
			String Medium_String;
			// find Knx Medium and place string accordingly
			switch (Medium.get(position)) {
			case KNXMediumSettings.MEDIUM_TP1:
				Medium_String = KnxMediumSettings[0];
				break;
			case KNXMediumSettings.MEDIUM_PL110:
				Medium_String = KnxMediumSettings[1];
				break;
			case KNXMediumSettings.MEDIUM_PL132:
				Medium_String = KnxMediumSettings[2];
				break;
			case KNXMediumSettings.MEDIUM_RF:
				Medium_String = KnxMediumSettings[3];
				break;
			case KNXMediumSettings.MEDIUM_KNXIP:
				Medium_String = KnxMediumSettings[4];
				break;
			// Medium values that match no case fall back to the first string, so they display the
			// same as TP1. For example, MEDIUM_RF picks index 3 and any other listed constant
			// picks its own slot.
			default:
				Medium_String = KnxMediumSettings[0];
				break;
			}
			viewHolder.textViewMedium.setText(Medium_String);

			// for each device add Services and IP to this list item
			int[] services = Services.get(position);
			// A recycled row first hides the labels of the gateway it showed before. Service codes
			// other than those handled below leave the row unchanged.
			viewHolder.textViewTunneling.setVisibility(TextView.GONE);
			viewHolder.textViewRouting.setVisibility(TextView.GONE);
			viewHolder.layoutMulticast.setVisibility(TableRow.GONE);
			for (int service : services) {

				switch (service) {
				// Core, device management and remote logging have no label in this row, so their
				// cases only end the switch.
				case ServiceFamiliesDIB.CORE: // Core Service Version 1
					break;
				case ServiceFamiliesDIB.DEVICE_MANAGEMENT: // Device Management Service version 1
					break;
				case ServiceFamiliesDIB.TUNNELING: // Tunelling Service Version 1
					viewHolder.textViewTunneling.setVisibility(TextView.VISIBLE);
					break;
				// Routing shows its label and the multicast row, and fills that row from this
				// gateway's multicast bytes.
				case ServiceFamiliesDIB.ROUTING:
					viewHolder.textViewRouting.setVisibility(TextView.VISIBLE);
					viewHolder.layoutMulticast
							.setVisibility(TableRow.VISIBLE);
					// If getByAddress gets an array of illegal length, it throws
					// UnknownHostException. The exception is printed and the multicast text is not
					// set.
					try {
						viewHolder.textViewMCIP.setText(Inet4Address
								.getByAddress(MCAddresses.get(position))
								.getHostAddress());
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}

					break;
				case ServiceFamiliesDIB.REMOTE_LOGGING:

					break;
				}
			}
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner shows only the name, so this layout has one text view and the
			// other holder fields stay null.
			ViewHolderItem viewHolder = null;

			// Build ListView
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_singletext,
						parent, false);
				viewHolder = new ViewHolderItem();
				viewHolder.textViewName = (TextView) convertView
						.findViewById(R.id.singletext);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}
			viewHolder.textViewName.setText(Gatewayname.get(position));

			return convertView;
		}
	}

	// ViewHolderItem to increase efficiency of ListView
	static class ViewHolderItem {
		/**
		 * Rows made by getView set only this field. Drop-down rows set all eight.
		 */
		TextView textViewName;
		TextView textViewIP;
		TextView textViewMCIP;
		TextView textViewPort;
		TextView textViewRouting;
		TextView textViewTunneling;
		TableRow layoutMulticast;
		TextView textViewMedium;

	}
}

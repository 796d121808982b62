package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BrowsesetDialog extends DialogFragment {

    /**
     * These are set just before the host callback runs, and the host reads them inside
     * BrowseDialogPositiveClick.
     */
    public int     selectedID;
    public String  enteredUrl;

    /**
     * The URL and ID go through the arguments Bundle, which the fragment keeps when it is
     * recreated. The ID must be within 0..255 to select a spinner entry.
     */
    static BrowsesetDialog newInstance(int ID, String Url) {
        BrowsesetDialog dialog = new BrowsesetDialog();

        Bundle args = new Bundle();
        args.putString("URL",Url);
        args.putInt("ID",ID);
        dialog.setArguments(args);

        return dialog;
    }

    public interface BrowseDialogListener {
        void BrowseDialogPositiveClick(DialogFragment dialog);
        void BrowseDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private BrowseDialogListener mListener;

    /* Override the Fragment.onAttach() method to instantiate the BrowseDialogListener */
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement BrowseDialogListener, and a ClassCastException naming
        // the activity is thrown otherwise.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the BrowseDialogListener so we can send events to the host
            mListener = (BrowseDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement BrowseDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final TextView URL;
        final Spinner ID;

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        View view = inflater.inflate(R.layout.dialog_browse, null);

        if (view != null) {
            URL = (TextView) view.findViewById(R.id.URL);
            ID = (Spinner) view.findViewById(R.id.IDspinner);

            // Add action buttons
            builder.setView(view).setTitle(R.string.BrowsesetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id1) {
                            enteredUrl=URL.getText().toString();
                            // The spinner holds 0..255 in order, so the selected position equals
                            // the chosen ID. For example, position 7 gives ID 7.
                            selectedID=ID.getSelectedItemPosition();

                            // Send the positive button event back to the host activity
                            mListener.BrowseDialogPositiveClick(BrowsesetDialog.this);
                            // Clearing the listener lets each dialog report to the host only once.
                            mListener=null;
                        }
                    })
                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Send the negative button event back to the host activity
                            mListener.BrowseDialogNegativeClick(BrowsesetDialog.this);
                            mListener=null;
                        }
                    });

            // Fill spinner with the IDs 0..255
            List<Integer>  mlistData = new ArrayList<Integer>();
            // The range 0..255 matches the limits Browse_Settings applies when it proposes a new
            // ID.
            for (int i = 0; i < 256; i++) {
                mlistData.add(i);
            }

            ArrayAdapter<Integer> myArrayAdapter = new ArrayAdapter<Integer>(view.getContext(),
                    android.R.layout.simple_spinner_item, mlistData);
            myArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ID.setAdapter(myArrayAdapter);

            // alle anderen Einstellungen übergeben
            Bundle args = getArguments();
            if (args != null) {
                URL.setText(args.getString("URL"));
                // The stored ID is used directly as the spinner position.
                ID.setSelection(args.getInt("ID"));
            }

            // Create the AlertDialog object and return it
            return builder.create();
        }

        // Returns no dialog when the layout could not be inflated.
        return null;
    }
}

/*
 * Shows an alert dialog for one speech entry: a text field and an ID spinner holding 0–255.
 * newInstance stores the starting ID and text as fragment arguments, onAttach requires the host
 * activity to implement SpeakDialogListener, and onCreateDialog builds the view and selects the
 * starting values. On OK the spinner position and the text are copied into the public fields
 * before the host is called with this dialog. Either button then clears the listener.
 */
package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpeaksetDialog extends DialogFragment {

    /**
     * Result fields, set only by the OK handler and read by the host inside
     * SpeakDialogPositiveClick.
     */
    public String enteredText;
    public int selectedID = 0;
    private SpeakDialogListener mListener;

    /**
     * Stores the values under "Text" and "ID", the keys onCreateDialog reads back.
     */
    static SpeaksetDialog newInstance (int ID, String Text) {
        SpeaksetDialog f = new SpeaksetDialog();

        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        args.putString("Text",Text);
        args.putInt("ID", ID);

        f.setArguments(args);
        return f;
    }

    /**
     * The host activity must implement this; each method receives the dialog so the host can read
     * its fields and its tag.
     */
    public interface SpeakDialogListener {
        void SpeakDialogPositiveClick(DialogFragment dialog);
        void SpeakDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here, with a message naming the
        // activity.
        try {
            // Instantiate the SpeakDialogListener so we can send events
            mListener = (SpeakDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface
            throw new ClassCastException(activity.toString() + " must implement SpeakDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Stays null, and is returned as null, if inflating the layout yields no view.
        AlertDialog alertDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_speak,null);
        if (view != null) {
            final EditText Text = (EditText) view.findViewById(R.id.SpeakText);
            final Spinner ID = (Spinner) view.findViewById(R.id.IDspinner);

            // Chain together various setter methods to set the dialog characteristics
            builder.setView(view).setTitle(R.string.SpeaksetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The position equals the ID, because the list holds 0–255 in order:
                            // the row at position 42 gives 42.
                            selectedID = ID.getSelectedItemPosition();
                            enteredText = Text.getText().toString();
                            // The fields must be set before this call, because the host reads them
                            // during it.
                            mListener.SpeakDialogPositiveClick(SpeaksetDialog.this);
                            mListener = null;
                        }
                    }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.SpeakDialogNegativeClick(SpeaksetDialog.this);
                            mListener = null;
                        }
                    }
            );

            // 256 entries at positions equal to their values, so setSelection(ID) below selects
            // that ID.
            List<Integer> sList = new ArrayList<>();
            for (int i = 0;i < 256; i++) {
                sList.add(i);
            }
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(view.getContext(), android.R.layout.simple_spinner_item, sList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ID.setAdapter(dataAdapter);

            // Applied after the adapter is set, so the spinner already has items to select.
            Bundle args = getArguments();
            if (args != null) {
                Text.setText(args.getString("Text"));
                ID.setSelection(args.getInt("ID"));
            }
            // Get the AlertDialog from create()
            alertDialog = builder.create();
        }
        return alertDialog;
    }
}

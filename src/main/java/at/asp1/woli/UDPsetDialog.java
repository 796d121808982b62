/*
 * Dialog for entering one row's settings: a spinner filled from WolisService.WolisActions and a
 * free text field. newInstance stores ID, FUNC and TXT as fragment arguments, and onCreateDialog
 * restores the text and the spinner selection from FUNC. On OK the spinner position, the spinner
 * text and the entered text are copied into public fields before the host's UDPDialogPositiveClick
 * runs, so the host reads them there. Cancel calls UDPDialogNegativeClick. The host activity must
 * implement UDPDialogListener, which onAttach enforces.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UDPsetDialog extends DialogFragment {

    private UDPDialogListener mListener;
    /**
     * These fields are filled only in the OK handler, just before the positive callback runs, and
     * the host reads them in that callback.
     */
    public int selectedFunc;
    public String enteredFunc;
    public String enteredText;

    static UDPsetDialog newInstance(int id, String f, String t) {
        UDPsetDialog f1 = new UDPsetDialog();
        Bundle args = new Bundle();
        args.putInt("ID", id);
        args.putString("FUNC", f);
        args.putString("TXT", t);
        f1.setArguments(args);
        return f1;
    }

    public interface UDPDialogListener {
        void UDPDialogPositiveClick(DialogFragment dialog);
        void UDPDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Stores the host as the listener, or throws ClassCastException naming the host if it does not
     * implement UDPDialogListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (UDPDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UDPDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
// Use the Builder class for convenient dialog construction
        AlertDialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_udp, null);
        if (v != null) {
            final EditText txt = (EditText) v.findViewById(R.id.functionTxt);
            final Spinner func = (Spinner) v.findViewById(R.id.Functionspinner);

// Add action buttons
            builder.setView(v)
                    .setTitle(R.string.IPsetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
// OK
                            selectedFunc = func.getSelectedItemPosition();
                            enteredFunc = String.valueOf(func.getSelectedItem());
                            enteredText = txt.getText().toString();
                            mListener.UDPDialogPositiveClick(UDPsetDialog.this);
                            // The listener reference is dropped after one callback.
                            mListener = null;
                        }
                    })
                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
// cancel
                            mListener.UDPDialogNegativeClick(UDPsetDialog.this);
                            mListener = null;
                        }
                    });

            List<CharSequence> list = new ArrayList<>();
            list.addAll(Arrays.asList(WolisService.WolisActions));
            ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            func.setAdapter(dataAdapter);
/*
 *  restore UDP-Item
 */
            Bundle restore = getArguments();
            if (restore != null) {
                txt.setText(restore.getString("TXT"));
                // Selects the last spinner entry equal to the stored function name. A name that is
                // not in the list gives index -1.
                func.setSelection(list.lastIndexOf(restore.getString("FUNC")));
            }

            // The dialog is built only when the layout inflated. Otherwise null is returned.
            dialog = builder.create();
        }
        return dialog;
    }
}

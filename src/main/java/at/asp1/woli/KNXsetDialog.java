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

/**
 * Dialog for editing one KNX mapping: a function from a spinner, a group address and a DPT string.
 * On OK the values are copied into the public fields before the host is notified, so the host
 * reads them in its callback.
 */
public class KNXsetDialog extends DialogFragment {
    @SuppressWarnings("CanBeFinal")
    public String enteredFunc, enteredGA, enteredDPT;
    public int selectedFunc;

    @SuppressWarnings("CanBeFinal")
    static public interface KNXDialogListener{
        public void KNXDialogPositiveClick(DialogFragment dialog);
        public void KNXDialogNegativeClick(DialogFragment dialog);
    }

    private KNXDialogListener mListener;

    /**
     * The initial values go into the fragment arguments, so they outlive re-creation of the
     * fragment. ID is stored but not read by this class.
     */
    static KNXsetDialog newInstance(int ID, String FUNC, String GA, String DPT) {
        KNXsetDialog f = new KNXsetDialog();
        Bundle args = new Bundle();
        args.putInt("ID", ID);
        args.putString("FUNC", FUNC);
        args.putString("GA", GA);
        args.putString("DPT",DPT);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Find out, if this fragment is attached to an activity which implements the required
        // interface. Else throw a ClassCastException
        try {
            mListener = (KNXDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement KNXDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Dialog knxsetDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlgKNXset = inflater.inflate(R.layout.dialog_knx, null);
        if (dlgKNXset != null) {
            final EditText GA = (EditText)dlgKNXset.findViewById(R.id.functionGA);
            final Spinner Func = (Spinner)dlgKNXset.findViewById(R.id.Functionspinner);
            final EditText DPT = (EditText)dlgKNXset.findViewById(R.id.functionDPT);

            // Filter to only accept Group Addresses
            GA.addTextChangedListener(new GroupAddressWatcher(GA,false));

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dlgKNXset)
                    .setTitle(R.string.KNXsetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            enteredGA = GA.getText().toString();
                            enteredDPT = DPT.getText().toString();
                            // Position in the list built below: the WolisActions in order, then
                            // "HeartBeat" as the last entry.
                            selectedFunc = Func.getSelectedItemPosition();
                            enteredFunc = String.valueOf(Func.getSelectedItem());
                            //Send the positive button event back to the host activity
                            mListener.KNXDialogPositiveClick(KNXsetDialog.this);
                            //prevent a memory leak
                            mListener = null;
                        }
                    })
                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Send the negative button event back to the host activity
                            mListener.KNXDialogNegativeClick(KNXsetDialog.this);
                            //prevent a memory leak
                            mListener = null;
                        }
                    });

            //collect the possible KNX commands
            List<String> KNXCommands = new ArrayList<>();
            //add all Wolis commands
            KNXCommands.addAll(Arrays.asList(WolisService.WolisActions));
            //Add an extra HeartBeat
            KNXCommands.add("HeartBeat");
            //Create a spinner adapter
            ArrayAdapter<String> adapter = new ArrayAdapter<>(dlgKNXset.getContext(), android.R.layout.simple_spinner_item, KNXCommands);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //and apply the adapter to the spinner in our dialog
            Func.setAdapter(adapter);

            //get parameters passed to the dialog
            Bundle args = getArguments();
            // The adapter is set above, so setSelection has entries to pick from.
            if (args != null) {
                GA.setText(args.getString("GA"));
                // Picks the last matching entry. A FUNC that is null or not in the list gives -1.
                Func.setSelection(KNXCommands.lastIndexOf(args.getString("FUNC")));
                DPT.setText(args.getString("DPT"));
            }

            //create the dialog
            knxsetDialog = builder.create();
        } else {
            // If inflation gives no view, null is returned instead of a dialog.
            knxsetDialog = null;
        }
        return knxsetDialog;
    }
}

package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Lets the user edit the log filter text. The host activity must implement
 * LogFilterDialogListener, or attaching fails.
 */
public class LogFilterDialog extends DialogFragment {

    public interface LogFilterDialogListener {
        void LogFilterDialogPositiveClick(DialogFragment dialog);
        void LogFilterDialogNegativeClick(DialogFragment dialog);
    }


    // Use this instance of the interface to deliver action events
    private LogFilterDialogListener mListener;

    public EditText Txt;

    /**
     * The starting filter goes into the arguments so it is still there if the fragment is
     * recreated, and onCreateDialog copies it into the text field.
     */
    static LogFilterDialog newInstance(String FilterText)  {

        LogFilterDialog f= new LogFilterDialog();

        Bundle args=new Bundle();
        args.putString("FilterText",FilterText);
        f.setArguments(args);

        return f;
    }


    // Override the Fragment.onAttach() method to instantiate the LogFilterDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LogFilterDialogListener so we can send events to the host
            mListener = (LogFilterDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement LogFilterDialogListener");
        }
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_logfilter, null);

        if (dialogView != null){
            // Inflate and set the layout for the dialog
            builder.setView(dialogView).setTitle(R.string.FilterDialog_Title);
            // Add action buttons
            builder.setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.LogFilterDialogPositiveClick(LogFilterDialog.this);
                        // Clearing the listener after a button click stops onStop from also
                        // sending a negative click. The listener is only set again in onAttach.
                        mListener = null;
                    }
             });
            builder.setNegativeButton(R.string.reset_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    LogFilterDialog.this.mListener.LogFilterDialogNegativeClick(LogFilterDialog.this);
                    mListener = null;
                }
            });

            // Public so the host can read the entered text in the positive callback. It stays null
            // if the layout could not be inflated.
            Txt = (EditText) dialogView.findViewById(R.id.FilterText);

            Bundle args = getArguments();
            if (args != null) {
                Txt.setText(args.getString("FilterText"));
            }
            return builder.create();
        }

        return builder.create();
    }

    @Override
    public void onStop() {
        super.onStop();
        // mListener is still set only when no button was pressed. A dismissal by any other means
        // is therefore reported as a negative click, which the host treats as a reset. A stop
        // that leaves the dialog open, such as a rotation or the home key, reports nothing.
        if (mListener != null && isRemoving()){
            mListener.LogFilterDialogNegativeClick(LogFilterDialog.this);
        }
    }

}

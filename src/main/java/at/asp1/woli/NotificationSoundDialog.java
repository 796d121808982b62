/*
 * Dialog for choosing a numbered sound slot from 1 to 255 and an audio file path, starting from
 * the values passed to newInstance. OK copies the spinner choice and the button text into
 * selectedID and selectedSound before calling the host's positive callback, so the host reads the
 * choice from those fields. Cancel calls the negative callback. The button opens a file chooser
 * limited to audio extensions and shows the chosen file's absolute path as its text.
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
import android.widget.Button;
import android.widget.Spinner;

import ar.com.calrovia.afiledialog.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotificationSoundDialog extends DialogFragment {

    public interface SoundDialogListener {
        void NotificationDialogPositiveClick(DialogFragment dialog);
        void NotificationDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private SoundDialogListener mListener;

    /**
     * Slot number from 1 to 255, set only when OK is pressed.
     */
    public int selectedID;
    /**
     * Text of the sound button when OK is pressed: the chosen file path, or the sound passed in if
     * no file was picked.
     */
    public String selectedSound;

    /**
     * ID is expected to be between 1 and 255, because it becomes spinner position ID - 1.
     */
    static NotificationSoundDialog newInstance(int ID,String sound)  {

        NotificationSoundDialog f= new NotificationSoundDialog();

        Bundle args=new Bundle();
        args.putString("Sound",sound);
        args.putInt("ID",ID);
        f.setArguments(args);

        return f;
    }

    // Override the Fragment.onAttach() method to instantiate the SoundDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SoundDialogListener so we can send events to the host
            mListener = (SoundDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SoundDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_notificationsound, null);

        // If inflation yields no view, the method returns null instead of a dialog.
        if (dialogView != null){
            final Spinner ID = (Spinner) dialogView.findViewById(R.id.SoundIDspinner);
            final Button SoundSelector = (Button) dialogView.findViewById(R.id.SoundSelector);

            builder.setView(dialogView).setTitle(R.string.NotificationSoundsetDialog_Title);
            // Add action buttons

            builder.setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                // Spinner positions 0 to 254 hold slots 1 to 255, so one is added: position 9
                // gives slot 10. Both fields are set before the callback so the host can read
                // them.
                public void onClick(DialogInterface dialog, int id) {
                    // Send the positive button event back to the host activity

                    selectedID = ID.getSelectedItemPosition() +1;
                    selectedSound = SoundSelector.getText().toString();

                    mListener.NotificationDialogPositiveClick(NotificationSoundDialog.this);
                    // The listener is dropped after the callback, so the host gets one call per
                    // dialog.
                    mListener = null;
                }
            });
            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.NotificationDialogNegativeClick(NotificationSoundDialog.this);
                    mListener = null;
                }
            });


            // Slots 1 to 255; the loop stops before 256, giving 255 entries.
            List<Integer> list = new ArrayList<>();
            for(int i=1; i< 256; i++)
                list.add(i);
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<>(dialogView.getContext(), android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ID.setAdapter(dataAdapter);

            SoundSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileChooserDialog fileDialog = new FileChooserDialog(getActivity());
                    // Regular-expression alternatives matched against file names, allowing the
                    // listed audio extensions.
                    fileDialog.setFilter(".*mp3|.*mp4|.*m4a|.*3gp|.*flac|.*mid|.*ogg");
                    fileDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                        @Override
                        public void onFileSelected(Dialog source, File file) {
                            // The chooser is closed and the sound dialog stays open, now showing
                            // the new path on its button.
                            source.dismiss();
                            SoundSelector.setText(file.getAbsolutePath());
                        }
                        @Override
                        public void onFileSelected(Dialog source, File folder, String name) {
                            // Choosing a folder only closes the dialog and leaves the current path
                            // unchanged.
                            source.dismiss();
                        }
                    });

                    fileDialog.show();
                }
            });


            Bundle args = getArguments();
            if (args != null) {
                // The reverse of the OK mapping: ID 5 selects position 4.
                ID.setSelection(args.getInt("ID") -1);
                SoundSelector.setText(args.getString("Sound"));

            }

            return builder.create();
        }

        return null;
    }
}

/*
 * A dialog fragment for entering one alert. newInstance packs the starting values into arguments,
 * and onCreateDialog builds spinners for the ID (1 to 255), the icon and the notification sound,
 * fills the fields from those arguments and returns an AlertDialog. OK copies the inputs into the
 * public entered and selected fields and then calls the host's AlertDialogPositiveClick, which
 * reads them; cancel calls AlertDialogNegativeClick. The host is cast to AlertDialogListener in
 * onAttach, and each button clears that reference after its callback.
 */
package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlertsetDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement AlertDialogListener to receive the results.
     */
    private AlertDialogListener mListener;
    /**
     * Set only when OK is pressed, just before the positive callback; until then they hold Java
     * defaults.
     */
    public String enteredTitle;
    public String enteredMessage;
    public int selectedID;
    public int selectedIcon;
    public String enteredFeedback;
    public String enteredAction;
    public int selectedSound;

    /**
     * Both methods receive this fragment, so the host can cast it back, read its fields and check
     * its tag.
     */
    public interface AlertDialogListener {
        void AlertDialogPositiveClick(DialogFragment dialog);
        void AlertDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Values go into the argument Bundle rather than fields, so they survive the fragment being
     * recreated and are read back in onCreateDialog.
     */
    static AlertsetDialog newInstance(int ID, String title, String message, int icon, int sound, String feedback, String action) {
        AlertsetDialog f = new AlertsetDialog();

        Bundle args = new Bundle();

        args.putString("Title", title);
        args.putString("Message", message);
        args.putInt("ID", ID);
        args.putInt("Icon", icon);
        args.putInt("Sound", sound);
        args.putString("Feedback", feedback);
        args.putString("Action", action);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming it, not
            // later at a click.
            mListener = (AlertDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AlertDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_alert, null);
        if (v != null) {
            final TextView Title = v.findViewById(R.id.AlertTitle);
            final TextView Message = v.findViewById(R.id.AlertMessage);
            final Spinner id = v.findViewById(R.id.IDspinner);
            final Spinner icon = v.findViewById(R.id.Iconspinner);
            final Spinner sound = v.findViewById(R.id.Soundspinner);
            final TextView feedback = v.findViewById(R.id.AlertFeedback);
            final TextView action = v.findViewById(R.id.AlertAction);
            // Inflate and set the layout for the dialog
            builder.setView(v).setTitle(R.string.AlertsetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id1) {
                            AlertsetDialog.this.enteredAction = action.getText().toString();
                            AlertsetDialog.this.enteredFeedback = feedback.getText().toString();
                            // Sound comes from the chosen item's text, a sound ID or 0, not from
                            // its spinner position.
                            AlertsetDialog.this.selectedSound = Integer.parseInt(sound.getSelectedItem().toString());
                            // The icon position equals its iconset index, since the icon list
                            // holds 0 to length minus one in order.
                            AlertsetDialog.this.selectedIcon = icon.getSelectedItemPosition();
                            AlertsetDialog.this.enteredMessage = Message.getText().toString();
                            AlertsetDialog.this.enteredTitle = Title.getText().toString();
                            // The ID list starts at 1, so position 0 gives ID 1 and position 254
                            // gives ID 255.
                            AlertsetDialog.this.selectedID = id.getSelectedItemPosition() + 1;
                            mListener.AlertDialogPositiveClick(AlertsetDialog.this);
                            mListener = null;
                        }
                    })
                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.AlertDialogNegativeClick(AlertsetDialog.this);
                            mListener = null;
                        }
                    });

            feedback.addTextChangedListener(new GroupAddressWatcher(feedback, true));
            action.addTextChangedListener(new GroupAddressWatcher(action, true));

            // 255 entries, IDs 1 to 255, so a spinner position is always its ID minus one.
            List<Integer> idlist = new ArrayList<>();
            for (int i = 1; i < 256; i++) idlist.add(i);
            ArrayAdapter<Integer> idcontent = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_spinner_item, idlist);
            idcontent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            id.setAdapter(idcontent);

            List<Integer> iconlist = new ArrayList<>();
            for (int i = 0; i < WolisService.iconset.length; i++) iconlist.add(i);
            IconAdapter iconcontent = new IconAdapter(v.getContext(), iconlist);
            icon.setAdapter(iconcontent);

            DatabaseHandler dbhandle = new DatabaseHandler(getActivity().getBaseContext());
            List<NotificationSoundItem> nslist = dbhandle.getNotificationsounds();

            // Position 0 is sound 0, followed by each stored notification sound ID in the order
            // the database returns them.
            List<Integer> ndlist = new ArrayList<>();
            ndlist.add(0);
            for (NotificationSoundItem listitem : nslist)
                ndlist.add(listitem.ID);
            dbhandle.close();

            ArrayAdapter<Integer> ndcontent = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_spinner_item, ndlist);
            sound.setAdapter(ndcontent);

            Bundle args = getArguments();
            if (args != null) {
                Title.setText(args.getString("Title"));
                Message.setText(args.getString("Message"));
                // ID 5 selects position 4, matching the ID list's offset of one.
                id.setSelection(args.getInt("ID") - 1);
                icon.setSelection(args.getInt("Icon"));
                // The saved sound ID is looked up by value, since its position depends on which
                // sounds are stored.
                sound.setSelection(ndlist.lastIndexOf(args.getInt("Sound")));
                feedback.setText(args.getString("Feedback"));
                action.setText(args.getString("Action"));
            }
            return builder.create();
        } else return null;
    }


    /**
     * Shows each icon as its image from WolisService.iconset, chosen by position, both in the
     * closed spinner and in its dropdown.
     */
    public class IconAdapter extends ArrayAdapter<Integer>  {
        public IconAdapter(Context context, List<Integer> idlist) {
            super(context, R.layout.spinner_icon, idlist);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        View getCustomView(int position, View convertView, ViewGroup parent ) {
            LayoutInflater inflater=getActivity().getLayoutInflater();
            // A fresh view is inflated on every call; convertView is not reused.
            View view= inflater.inflate(R.layout.spinner_icon,parent,false);
            ((ImageView) view.findViewById(R.id.IconView)).setImageResource(WolisService.iconset[position]);
            return view;
        }
    }
}

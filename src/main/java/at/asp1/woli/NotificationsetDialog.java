/*
 * Shows an alert dialog for editing one notification entry: a title, a message, an ID picked from
 * 0–255, an icon from WolisService.iconset, a sound ID read from the database, and a feedback
 * text. newInstance packs the starting values into the fragment arguments, and onAttach binds the
 * host activity as the listener. onCreateDialog then builds the views, fills the spinners and
 * applies the arguments. On OK the entered values are copied into the public fields before the
 * listener is called, so the host reads them from the dialog it is handed. Either button then
 * drops the listener reference.
 */
package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class NotificationsetDialog extends DialogFragment {

    /**
     * Result fields, filled only by the OK handler just before the listener callback; the host
     * reads them from the dialog passed back to it.
     */
    public String enteredTitle;
    public String enteredMessage;
    /**
     * selectedID and selectedIcon hold spinner positions, which equal the values because both
     * lists count up from 0; selectedSound holds the sound ID itself, not a position.
     */
    public int selectedID = 0;
    public int selectedIcon = 0;
    public int selectedSound = 0;
    public String enteredFeedback;
    /**
     * Host activity, set in onAttach and set to null after either button has been handled.
     */
    private NotificationDialogListener mListener;

    /**
     * Stores the starting values under the keys "Title", "Message", "ID", "Icon", "Sound" and
     * "Feedback", which onCreateDialog reads back; fragment arguments are kept when the fragment
     * is recreated.
     */
    static NotificationsetDialog newInstance (int ID, String Title, String Message, int Icon, int sound, String enteredFeedback) {
        NotificationsetDialog f = new NotificationsetDialog();

        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        args.putString("Title",Title);
        args.putString("Message", Message);
        args.putInt("ID", ID);
        args.putInt("Icon", Icon);
        args.putInt("Sound", sound);
        args.putString("Feedback",enteredFeedback);

        f.setArguments(args);
        return f;
    }

    /**
     * The host activity must implement this; each method receives the dialog itself so the host
     * can read its public result fields.
     */
    public interface NotificationDialogListener {
        void NotificationDialogPositiveClick(DialogFragment dialog);
        void NotificationDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here, with a message naming the
        // activity.
        try {
            // Instantiate the NotificationDialogListener so we can send events
            mListener = (NotificationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface
            throw new ClassCastException(activity.toString() + " must implement NotificationDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Stays null, and is returned as null, if inflating the layout yields no view.
        AlertDialog alertDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_notification,null);
        if (view != null) {
            final EditText Title = (EditText) view.findViewById(R.id.NotificationTitle);
            final EditText Message = (EditText) view.findViewById(R.id.NotificationMessage);
            final Spinner ID = (Spinner) view.findViewById(R.id.IDspinner);
            final Spinner Icon = (Spinner) view.findViewById(R.id.Iconspinner);
            final Spinner Sound = (Spinner) view.findViewById(R.id.Soundspinner);
            final EditText Feedback = (EditText) view.findViewById(R.id.NotificationFeedback);

            // The watcher is attached to the feedback field itself, so it reacts to each edit
            // while the user types.
            Feedback.addTextChangedListener(new GroupAddressWatcher(Feedback, true));

            // Chain together various setter methods to set the dialog characteristics
            builder.setView(view).setTitle(R.string.NotificationsetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            enteredTitle = Title.getText().toString();
                            enteredMessage = Message.getText().toString();
                            // The position is stored directly; for ID and Icon this equals the
                            // value, since both lists hold 0..n-1 in order.
                            selectedID = ID.getSelectedItemPosition();
                            selectedIcon = Icon.getSelectedItemPosition();
                            // The sound list holds IDs, not positions, so the selected item's text
                            // is parsed back to an int: with the list [0, 3, 7] and the third row
                            // chosen, selectedSound becomes 7.
                            selectedSound = Integer.parseInt(Sound.getSelectedItem().toString());
                            enteredFeedback = Feedback.getText().toString();
                            // The fields above must be set first, because the host reads them
                            // during this call.
                            mListener.NotificationDialogPositiveClick(NotificationsetDialog.this);
                            mListener = null;
                        }
                    }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.NotificationDialogNegativeClick(NotificationsetDialog.this);
                            mListener = null;
                        }
                    }
            );

            // Entries 0–255 sit at positions equal to their values, so setSelection(ID) and
            // getSelectedItemPosition round-trip the ID directly.
            List<Integer> IDlist = new ArrayList<>();
            for (int i = 0;i < 256; i++) {
                IDlist.add(i);
            }
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(view.getContext(), android.R.layout.simple_spinner_item, IDlist);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ID.setAdapter(dataAdapter);

            // One entry per icon index; IconAdapter draws WolisService.iconset[position] for each.
            List<Integer> Iconlist = new ArrayList<>();
            for (int i = 0;i < WolisService.iconset.length; i++) {
                Iconlist.add(i);
            }
            IconAdapter IconAdapter = new IconAdapter(view.getContext(), Iconlist);
            Icon.setAdapter(IconAdapter);

            // Sound choices are 0 first, then the ID of each stored notification sound in database
            // order; the handler is closed once the IDs are copied out.
            DatabaseHandler db = new DatabaseHandler(getActivity().getBaseContext());
            List<NotificationSoundItem> dataSounds = db.getNotificationsounds();
            List<Integer> SoundList = new ArrayList<>();
            SoundList.add(0);
            for (NotificationSoundItem nextItem: dataSounds) {
                SoundList.add(nextItem.ID);
            }
            db.close();
            ArrayAdapter<Integer> SoundAdapter = new ArrayAdapter<Integer>(view.getContext(), android.R.layout.simple_spinner_item, SoundList);
            Sound.setAdapter(SoundAdapter);

            // Applied after the adapters are set, because setSelection needs the spinner items to
            // exist.
            Bundle args = getArguments();
            if (args != null) {
                Title.setText(args.getString("Title"));
                Message.setText(args.getString("Message"));
                ID.setSelection(args.getInt("ID"));
                Icon.setSelection(args.getInt("Icon"));
                // The stored sound ID is mapped back to its list position: ID 7 in [0, 3, 7]
                // selects position 2.
                Sound.setSelection(SoundList.lastIndexOf(args.getInt("Sound")));
                Feedback.setText(args.getString("Feedback"));
            }
            // Get the AlertDialog from create()
            alertDialog = builder.create();
        }
        return alertDialog;
    }
    /**
     * Caches a row's ImageView in the row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView icon;
    }

    /**
     * Spinner adapter whose items are icon indices; the closed spinner and its dropdown both
     * render the icon image through getCustomView.
     */
    public class IconAdapter extends ArrayAdapter<Integer> {
        IconAdapter(Context context, List<Integer> Iconitems) {
            super(context, R.layout.spinner_icon,Iconitems);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return (getCustomView(position, convertView, parent));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (getCustomView(position, convertView, parent));
        }

        /**
         * Reuses convertView when one is given and reads its ViewHolder from the tag; otherwise it
         * inflates spinner_icon and tags the row with a new holder. The position indexes
         * WolisService.iconset, and Iconlist is built to match that array's length.
         */
        View getCustomView(int position, View convertView, ViewGroup parent){
            View row = convertView;
            ViewHolder holder = null;
            if(row == null)
            {
                row = getActivity().getLayoutInflater().inflate(R.layout.spinner_icon, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView)row.findViewById(R.id.IconView);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }
            holder.icon.setImageResource(WolisService.iconset[position]);
            return row;
        }
    }
}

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
import java.util.Collections;
import java.util.List;

/**
 * Dialog for creating or editing one action. It leaves the entered values in public fields and
 * reports the button to the host through ActionDialogListener.
 */
public class ActionsetDialog extends DialogFragment {

    private ActionDialogListener mListener;
    public  String enteredText;
    public String enteredOption;
    public int selectedAction;
    public int selectedIcon;
    public int selectedID;

    public interface ActionDialogListener {
        void ActionDialogPositiveClick(DialogFragment dialog);
        void ActionDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * The values are stored as fragment arguments, which survive fragment recreation and preset
     * the widgets in onCreateDialog.
     */
    static ActionsetDialog newInstance(int id, String text, int Icon, int Action, String Option) {
        ActionsetDialog f = new ActionsetDialog();

        // Supply the item values as arguments.
        Bundle args = new Bundle();
        args.putInt("ID", id);
        args.putString("Text", text);
        args.putInt("Icon", Icon);
        args.putInt("Action", Action);
        args.putString("Option",Option);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ActionDialogListener so we can send events to the host
            mListener = (ActionDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ActionDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = null;
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout = inflater.inflate(R.layout.dialog_action, null);
        if (layout != null) {
            final Spinner ID = (Spinner) layout.findViewById(R.id.IDspinner);
            final TextView Text = (TextView) layout.findViewById(R.id.ActionText);
            final Spinner Action = (Spinner) layout.findViewById(R.id.Actionspinner);
            final Spinner Icon = (Spinner) layout.findViewById(R.id.Iconspinner);
            final TextView Option = (TextView) layout.findViewById(R.id.ActionOption);

            builder.setView(layout).setTitle(R.string.ActionsetDialog_Title).setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The fields are filled before the host is notified, so the host can read them
                    // inside its callback.
                    enteredText = Text.getText().toString();
                    enteredOption = Option.getText().toString();
                    selectedAction = Action.getSelectedItemPosition();
                    selectedIcon = Icon.getSelectedItemPosition();
                    // This is the spinner position 0..2, one less than the shown ID. The host adds
                    // 1.
                    selectedID = ID.getSelectedItemPosition();
                    // Send the positive button event back to the host activity
                    mListener.ActionDialogPositiveClick(ActionsetDialog.this);
                    // The listener is cleared after one callback, so each dialog reports at most
                    // once.
                    mListener = null;
                }
            }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.ActionDialogNegativeClick(ActionsetDialog.this);
                    mListener = null;
                }
            });
            // initialize IDspinner values
            // Create an ArrayAdapter using the integer list and a default spinner layout
            List<Integer> categories = new ArrayList<>();
            // ID choices are 1..3, which matches the wrap-around in Actions_Settings.
            for (int i = 1; i < 4; i++)
                categories.add(i);
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<>(layout.getContext(),
                    android.R.layout.simple_spinner_item, categories);
            // Specify the layout to use when the list of choices appears
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            ID.setAdapter(dataAdapter);
            // intialize the icons spinner
            categories = new ArrayList<>();
            // Icon spinner positions equal iconset indices, so the selected position is stored
            // directly as the icon.
            for (int i = 0; i < WolisService.iconset.length; i++)
                categories.add(i);
            IconAdapter iconadapter = new IconAdapter(layout.getContext(), categories);
            Icon.setAdapter(iconadapter);
            // initialize Action spinner values
            // Create an ArrayAdapter using the string array and a default spinner layout
            List<String> categoriesStr = new ArrayList<>();
            // The spinner follows the ACTIONS order, so the selected position is the action value.
            Collections.addAll(categoriesStr, ActionItem.ACTIONS);
            ArrayAdapter<String> dataAdapterStr = new ArrayAdapter<>(layout.getContext(),
                    android.R.layout.simple_spinner_item, categoriesStr);
            // Specify the layout to use when the list of choices appears
            dataAdapterStr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            Action.setAdapter(dataAdapterStr);
            // Preset text with bundled arguments if available
            Bundle arguments = getArguments();
            if (arguments != null) {
                // IDs are 1-based but spinner positions are 0-based. For example, ID 2 selects the
                // second entry.
                ID.setSelection(arguments.getInt("ID")-1);
                Text.setText(arguments.getString("Text"));
                Action.setSelection(arguments.getInt("Action"));
                Icon.setSelection(arguments.getInt("Icon"));
                Option.setText(arguments.getString("Option"));
            }
            alertDialog = builder.create();
        }
        // Null is returned when no layout was inflated.
        return alertDialog;
    }

    public class IconAdapter extends ArrayAdapter<Integer> {

        @SuppressWarnings("unused")
        IconAdapter(Context context, List<Integer> spinnerTexts) {
            super(context, R.layout.spinner_icon, spinnerTexts);
        }

        /**
         * Used for both the closed spinner and its dropdown, so both show the icon. The position
         * indexes iconset directly.
         */
        View getCustomView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolderItem holder;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.spinner_icon, parent, false);
                holder = new ViewHolderItem();

                holder.icon = (ImageView) row.findViewById(R.id.IconView);

                row.setTag(holder);
            } else {
                holder = (ViewHolderItem) row.getTag();
            }

            holder.icon.setImageResource(WolisService.iconset[position]);

            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

    }

    static class ViewHolderItem {
        ImageView icon;
    }
}

package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a launcher ID from 0..255 and an app. The spinner listeners write selectedid and
 * selectedapp, and OK then notifies the host, which reads both fields.
 */
public class LaunchersetDialog extends DialogFragment {
    public int selectedid;
    public appInfo selectedapp;

    @SuppressWarnings({"CanBeFinal", "UnusedDeclaration"})
    static public interface LAUNCHERDialogListener{
        public void LauncherDialogPositiveClick(DialogFragment dialog);
        public void LauncherDialogNegativeClick(DialogFragment dialog);
    }

    static class appInfo {
        String packagename = "";
        Drawable appicon;
        String appname = "";
    }

    private LAUNCHERDialogListener mListener;
    /**
     * Static, so it is shared by all instances and replaced by every newInstance call. It is not
     * in the arguments bundle, so it is set only when newInstance ran in this process; otherwise
     * onCreateDialog takes the host's list.
     */
    private static ArrayList<appInfo> apps;

    static LaunchersetDialog newInstance(int ID,String App,ArrayList<appInfo> Apps) {
        LaunchersetDialog f = new LaunchersetDialog();
        Bundle args = new Bundle();
        args.putInt("ID", ID);
        args.putString("App", App);
        // appInfo is not Parcelable, so the list is kept in the static field rather than in args.
        apps = Apps;
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Find out, if this fragment is attached to an activity which implements the required
        // interface. Else throw a ClassCastException
        try {
            // The host must implement LAUNCHERDialogListener. The cast fails at attach time rather
            // than on a button press.
            mListener = (LAUNCHERDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LAUNCHERDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Dialog launcherssetDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlgLAUNCHERset = inflater.inflate(R.layout.dialog_launcher, null);
        if (dlgLAUNCHERset != null){
            final Spinner IDSpinner = (Spinner)dlgLAUNCHERset.findViewById(R.id.IDspinner);
            final Spinner AppSpinner = (Spinner)dlgLAUNCHERset.findViewById(R.id.Appspinner);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dlgLAUNCHERset)
                    .setTitle(R.string.LaunchersetDialog_Title)
                    .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //the id is set by the spinner listener
                            //send the ok to activity
                            mListener.LauncherDialogPositiveClick(LaunchersetDialog.this);
                            //avoid leakage (mem)
                            mListener = null;
                        }
                     })
                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //send the negativ to activity
                            mListener.LauncherDialogNegativeClick(LaunchersetDialog.this);
                            //avoid leakage (mem)
                            mListener = null;
                        }
                    });
            //first we build all the IDs spinner
            List<Integer> IDint = new ArrayList<>();
            //add 256 entries
            for (int i=0; i < 256; i++){
                // Position equals value, so position i is ID i. The listener below and
                // setSelection(ID) both depend on this.
                IDint.add(i);
            }
            //Create a spinner adapter
            ArrayAdapter<Integer> adapter = new ArrayAdapter<>(dlgLAUNCHERset.getContext(), android.R.layout.simple_spinner_item, IDint);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //and apply the adapter to the spinner in our dialog
            IDSpinner.setAdapter(adapter);

            IDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    selectedid = position;
                }

                // If there is nothing selected
                public void onNothingSelected(AdapterView<?> arg0) { }
            });

            //Now we take the real stuff
            //Create an array for ApplicationNames and the one for the ApplicationIcons
            List<String> appnames = new ArrayList<>();
            List<Drawable> appicons = new ArrayList<>();
            int selected=0;
            Bundle args = getArguments();
            if (args != null){
                // The ID is used directly as the spinner position, so it is expected to be in
                // 0..255.
                IDSpinner.setSelection(args.getInt("ID"));
            }
            //create the apps
            if (apps == null) apps = ((Launcher_Settings) getActivity()).Apps;
            for (appInfo tempmember:apps){
                appnames.add(tempmember.appname);
                appicons.add(tempmember.appicon);
                if (args != null) {
                    // The last match wins. With no match selected stays 0, which is the HOME entry
                    // when the list comes from getInstalledApps.
                    if (tempmember.packagename.equals(args.get("App"))){
                        selected = apps.lastIndexOf(tempmember);
                    }
                }
            }

            // appnames and appicons run parallel to apps, so a spinner position maps back through
            // apps.get(position).
            CustomList adapterApps = new CustomList(getActivity(), appnames, appicons);
            adapterApps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //and apply the adapter to the spinner in our dialog
            AppSpinner.setAdapter(adapterApps);

            AppSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Ignores positions past the end of apps.
                    if (position < apps.size()) {
                        selectedapp = apps.get(position);
                        //App have been selected
                    }
                }

                // If there is nothing selected
                public void onNothingSelected(AdapterView<?> arg0) { }
            });
            // With an empty app list there is no row to select, so this is skipped.
            if (selected < AppSpinner.getCount()) {
                AppSpinner.setSelection(selected);
            }
            //create the dialog
            launcherssetDialog = builder.create();
        } else {
            launcherssetDialog = null;
        }
        return launcherssetDialog;
    }

    static class ViewHolderItem
    {
        TextView textViewName;
        ImageView imageViewIcon;
    }

    /**
     * Spinner adapter that draws a name and an icon for each row, both for the closed spinner and
     * the dropdown. app and image must be the same length.
     */
    static class CustomList extends ArrayAdapter<String> {
        private final Activity context;
        private final List<String> app;
        private final List<Drawable> image;

        CustomList(Activity context,
                          List<String> app, List<Drawable> image) {
            super(context, R.layout.list_apps, app);
            this.context = context;
            this.app = app;
            this.image = image;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position,convertView,parent);
        }

        @Override
        //if the View doesent exist, create it
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position,convertView,parent);
        }

        View getCustomView(int position, View convertView, ViewGroup parent){
            View rowView = convertView;
            ViewHolderItem viewHolder;

            if(rowView == null)
            {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_apps, null, true);
                // configure view holder
                viewHolder = new ViewHolderItem();
                viewHolder.textViewName = (TextView) rowView.findViewById(R.id.txt);
                viewHolder.imageViewIcon = (ImageView) rowView.findViewById(R.id.img);
                rowView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolderItem) rowView.getTag();
            }

            // fill data
            viewHolder.textViewName.setText(app.get(position));
            // image is indexed by the same position as app.
            viewHolder.imageViewIcon.setImageDrawable(image.get(position));

            return rowView;
        }
    }
}

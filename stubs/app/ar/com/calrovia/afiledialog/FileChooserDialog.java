/*
 * Stand-in for the file chooser dialog of the outside file-dialog library, which can't be had
 * here. Written from its callers in WOLi (WoliActivity.showSaveDialog / showLoadDialog,
 * NotificationSoundDialog) and from the library's row view FileItemView: it lists a folder,
 * opens folders, goes up, hands on a picked file or a typed name to its listeners.
 */
package ar.com.calrovia.afiledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ar.com.calrovia.afiledialog.view.FileItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

    /** Told of a picked file, or of a folder and a name typed in it. */
    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
    private final LinearLayout rows;
    private final LinearLayout nameRow;
    private final EditText nameText;
    private String filter = ".*";
    private boolean onlySelectable;
    private boolean confirm;
    private File folder = Environment.getExternalStorageDirectory();

    public FileChooserDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        nameRow = new LinearLayout(context);
        nameText = new EditText(context);
        nameText.setHint("file name");
        nameRow.addView(nameText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameText.getText().toString().trim();
                if (name.isEmpty())
                    return;
                handOn(new Runnable() {
                    public void run() {
                        for (OnFileSelectedListener listener : listeners)
                            listener.onFileSelected(FileChooserDialog.this, folder, name);
                    }
                }, new File(folder, name));
            }
        });
        nameRow.addView(ok);
        nameRow.setVisibility(View.GONE);
        root.addView(nameRow);
        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        root.addView(scroll);
        setContentView(root);
    }

    /** A regular expression that the name of a file must match to be picked. */
    public void setFilter(String regex) {
        filter = regex;
    }

    /** Whether a new file name may be typed in the current folder. */
    public void setCanCreateFiles(boolean canTypeName) {
        nameRow.setVisibility(canTypeName ? View.VISIBLE : View.GONE);
    }

    /** Whether only the files that can be picked are listed. */
    public void setShowOnlySelectable(boolean onlySelectable) {
        this.onlySelectable = onlySelectable;
    }

    /** As setShowOnlySelectable(boolean), and whether a picked file or typed name is confirmed before it is handed on. */
    public void setShowOnlySelectable(boolean onlySelectable, boolean confirm) {
        this.onlySelectable = onlySelectable;
        this.confirm = confirm;
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void show() {
        load(folder);
        super.show();
    }

    private void load(File dir) {
        folder = dir;
        setTitle(dir.getAbsolutePath());
        rows.removeAllViews();
        File parent = dir.getParentFile();
        if (parent != null)
            addRow(new FileItemView(getContext(), parent, ".."));
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addRow(new FileItemView(getContext(), file));
            } else {
                boolean matches = file.getName().matches(filter);
                if (matches || !onlySelectable) {
                    FileItemView row = new FileItemView(getContext(), file);
                    row.setSelectable(matches);
                    addRow(row);
                }
            }
        }
    }

    private void addRow(FileItemView row) {
        row.addListener(new FileItemView.FileItemListener() {
            @Override
            public void onFileItemClick(FileItemView self) {
                final File file = self.getFile();
                if (file.isDirectory()) {
                    load(file);
                    return;
                }
                handOn(new Runnable() {
                    public void run() {
                        for (OnFileSelectedListener listener : listeners)
                            listener.onFileSelected(FileChooserDialog.this, file);
                    }
                }, file);
            }
        });
        rows.addView(row);
    }

    private void handOn(final Runnable tell, File file) {
        if (!confirm) {
            tell.run();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setMessage((file.exists() ? "Replace " : "Use ") + file.getName() + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tell.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

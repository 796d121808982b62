/*
 * A clickable list row that inflates a layout holding an icon and a label, shows a File's name,
 * and picks its icon and text colour from whether the file is a directory and whether the row is
 * selectable. Clicks are passed on to every registered FileItemListener, but only while selectable
 * is true, so a disabled row swallows clicks. setFile and setSelectable both redraw through
 * updateAppearance.
 */
package ar.com.calrovia.afiledialog.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.calrovia.afiledialog.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView labelView;
    private File file;
    private boolean selectable;
    private final List<FileItemListener> listeners;
    /**
     * Listeners are notified in the order they were added; when selectable is false none is
     * called.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectable) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onFileItemClick(FileItemView.this);
            }
        }
    };

    public FileItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true makes the layout's views children of this
        // LinearLayout, which the findViewById calls below rely on.
        inflater.inflate(R.layout.calrovia_file_item, this, true);
        this.file = null;
        this.selectable = true;
        this.iconView = (ImageView) findViewById(R.id.imageViewIcon);
        this.labelView = (TextView) findViewById(R.id.textViewLabel);
        this.listeners = new LinkedList<FileItemListener>();
        setOnClickListener(clickListener);
    }

    public FileItemView(Context context, File file) {
        this(context);
        setFile(file);
    }

    public FileItemView(Context context, File file, String label) {
        // The label is set after setFile, so it replaces the file name that setFile writes.
        this(context, file);
        setLabel(label);
    }

    /**
     * A non-selectable row gets the gray document whatever the file is; a selectable directory
     * gets the folder; a selectable plain file or no file gets the document.
     */
    private void updateAppearance() {
        int resource = R.drawable.document_gray;
        if (selectable) {
            if (file != null && file.isDirectory())
                resource = R.drawable.folder;
            else
                resource = R.drawable.document;
        }
        iconView.setImageDrawable(getResources().getDrawable(resource));
        // Any icon but the gray one counts as active for the label colour.
        if (resource != R.drawable.document_gray) 
        	labelView.setTextColor(getResources().getColor(R.color.calrovia_active_file));
        else
        	labelView.setTextColor(getResources().getColor(R.color.calrovia_inactive_file));
    }

    public void addListener(FileItemListener listener) {
        listeners.add(listener);
    }
    
    public File getFile() {
        return file;
    }

    /**
     * A null file is ignored, leaving the previous file, label and icon; a non-null file resets
     * the label to its name.
     */
    public void setFile(File file) {
        if (file != null) {
            this.file = file;
            setLabel(file.getName());
            updateAppearance();
        }
    }

    public void setLabel(String text) {
        // A null label is shown as empty text.
        if (text == null)
            text = "";
        labelView.setText(text);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        updateAppearance();
    }

    public interface FileItemListener {
        void onFileItemClick(FileItemView self);
    }
}

/*
 * Shows a list of log lines passed in by the starting intent, narrows it to lines containing a
 * filter text, and lets the user export, share, clear, reload, or switch logging on and off from
 * the options menu. Log holds the full list and viewLog the shown subset. ViewLog rebuilds viewLog
 * from Log each time the filter changes, and export and share both work from viewLog, so they
 * carry only the filtered lines. The filter dialog reports back through the
 * LogFilterDialogListener methods, and reload and clear end the activity with a result that
 * carries the current filter.
 */
package at.asp1.woli;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class LogViewer extends AppCompatActivity implements LogFilterDialog.LogFilterDialogListener {

    Context context;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; its
     * value only has to agree between those two places.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 66;

    /**
     * Full log from the intent; it stays null when the intent has no LOG extra, and ViewLog then
     * changes nothing.
     */
    private ArrayList<String> Log;
    /**
     * Lines currently shown; the same list object backs the list adapter, the export file and the
     * share text.
     */
    private ArrayList<String> viewLog = new ArrayList<>();
    private String FilterText;
    private MenuItem menuItem_enable;
    private MenuItem menuItem_disable;
    private ShareActionProvider mShareActionProvider;

    private String baseDir;
    private String fileName;


    /**
     * Writes the shown lines to a file off the UI thread and reports the outcome back on the UI
     * thread.
     */
    private class FileWriter extends AsyncTask<Void,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Without mounted external storage the export fails at once and the failure toast is
            // shown.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return false;

            // Stored in fields because ExportDone, run later from onPostExecute, shows this path;
            // it reads them only after this method has set them.
            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            fileName = "WOLiLog.txt";

            // The stream is opened without append, so each export replaces the file written by the
            // previous one.
            File file = new File (baseDir + File.separator + fileName);

            try{
                PrintWriter p = new PrintWriter(new FileOutputStream(file));
                // One line per shown entry; lines hidden by the filter are not written.
                for (String message : viewLog)
                {
                    p.println (message);
                }
                p.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False covers both unmounted storage and a file that could not be opened.
            if (result) {
                ExportDone();
            } else {
                Toast.makeText(LogViewer.this, "Export WOLi-Log failed", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Confirms the export with a dialog showing the full file path; its OK button only closes it.
     */
    private void ExportDone(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Export WOLi-Log ").setMessage( baseDir + File.separator + fileName)
                .setPositiveButton(R.string.OK_text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Does nothing unless the layout has the list view and a log was received from the intent.
     */
    private void ViewLog(){
        ListView List = (ListView) findViewById(R.id.LogView);
        if (List != null ) {
            if (Log != null) {
                viewLog.clear();
                viewLog.addAll(Log);

                // Case-sensitive substring match: with FilterText "wake", the lines "wake sent"
                // and "ping ok" leave only "wake sent". An empty filter keeps every line.
                if (FilterText.length() > 0) {
                    Iterator<String> it = viewLog.iterator();
                    while (it.hasNext()) {
                        if (!it.next().toString().contains(FilterText))
                            it.remove();
                    }
                }

                // A new adapter over viewLog is set on each call.
                ArrayAdapter<String> LogViewAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, viewLog);
                List.setAdapter(LogViewAdapter);
                List.deferNotifyDataSetChanged();
                // Selecting the position equal to the item count scrolls the list to its end, so
                // the last line is in view.
                List.setSelection(List.getCount());
                // A green background and the " - filtered" title mark a non-empty filter; an empty
                // one restores the plain title and a transparent background.
                if (FilterText.length() > 0) {
                    List.setBackgroundColor(getResources().getColor(R.color.agreen));
                    setTitle(getResources().getString(R.string.LogViewer_name) + " - filtered");
                }
                else {
                    List.setBackgroundColor(getResources().getColor(R.color.transparent ));
                    setTitle(getResources().getString(R.string.LogViewer_name));
                }
            }
        }
    }


    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An export that waited for the storage permission runs once it is granted.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new FileWriter().execute();
        }
    }

    /**
     * Reached by the Reset button and, through the dialog's onStop, by dismissing it without a
     * button; both clear the filter and show the whole log.
     */
    @Override
    public void LogFilterDialogNegativeClick(DialogFragment dialog)  {
        FilterText = "";
        ViewLog();
    }

    @Override
    public void LogFilterDialogPositiveClick(DialogFragment dialog)  {

        // The argument text is read first, then replaced by the edit field when it exists; a
        // dialog opened with "wake" in which the user typed "ping" sets the filter to "ping".
        LogFilterDialog df = (LogFilterDialog) dialog;

        if (df.getArguments().containsKey("FilterText")) {
            FilterText = df.getArguments().getString("FilterText");
        }

        if (df.Txt != null){
            FilterText = String.valueOf(df.Txt.getText());
        }
        ViewLog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        setContentView(R.layout.activitiy_log);
        FilterText = "";

        Intent StartIntent = getIntent();
        // Without a LOG extra the method returns before ViewLog, so the list stays empty;
        // FILTERTEXT is read only together with LOG.
        if (StartIntent.hasExtra("LOG")) {
            Log = StartIntent.getStringArrayListExtra("LOG");
            if (StartIntent.hasExtra("FILTERTEXT")) {
                FilterText = StartIntent.getStringExtra("FILTERTEXT");
            }
        }
        else
            return;

        viewLog = new ArrayList<>();
        ViewLog();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu == null)
            return false;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logviewer, menu);

        final MenuItem item = menu.findItem(R.id.share);
        menuItem_disable = menu.findItem(R.id.disable);
        menuItem_enable = menu.findItem(R.id.enable);

        // Logging counts as enabled when WoliLOG was never stored; only one of the Disable and
        // Enable items is visible, matching the stored state.
        SharedPreferences settings = this.getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);
        menuItem_disable.setVisible(settings.getBoolean("WoliLOG",true));
        menuItem_enable.setVisible(!settings.getBoolean("WoliLOG",true));

        // A disabled log takes the " - disabled" title, and the " - filtered" suffix is only added
        // when logging is enabled.
        if (settings.getBoolean("WoliLOG",true))
            setTitle(getResources().getString(R.string.LogViewer_name) + (FilterText.length() > 0 ? " - filtered" : ""));
        else
            setTitle(getResources().getString(R.string.LogViewer_name) + " - disabled");

        // Kept so the share handler can hand its intent to the provider.
        mShareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        SharedPreferences settings = this.getSharedPreferences("WOLiPrefFile", MODE_PRIVATE);

        switch (item.getItemId()) {
            case R.id.back:
                finish();
                break;
            case R.id.clear:
                Intent ClearWOLiLog;
                ClearWOLiLog = new Intent("at.asp1.woli.ClearWoliLog");
                sendBroadcast(ClearWOLiLog);
                // falls through: after clearing, ask the caller to reload the log
            case R.id.update:
                // Clear and reload both end here: the result asks the caller to update and carries
                // the current filter back.
                Intent intent=new Intent();
                intent.putExtra("LOGVIEWERUPDATE", true);
                intent.putExtra("FILTERTEXT", FilterText);
                setResult(WoliActivity.LOGVIEWER,intent);
                finish();
                break;
            case R.id.export:
                // Below Android M the permission is granted at install time, so only newer
                // versions check and request it at run time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted; request the permission
                    android.support.v4.app.ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_WRITE_STORAGE);
                    // The export runs in onRequestPermissionsResult once it is granted.
                    break;
                }

                FileWriter fw = new FileWriter();
                fw.execute();

                break;
            case R.id.filter:
                // The dialog opens with the current filter; its result arrives in the
                // LogFilterDialog callbacks above.
                LogFilterDialog lfd = LogFilterDialog.newInstance(FilterText);
                lfd.show(this.getFragmentManager(),"");
                break;
            // Disable and Enable swap which item is visible and store WoliLOG, so the next menu
            // creation shows the same state.
            case R.id.disable:
                menuItem_enable.setVisible(true);
                menuItem_disable.setVisible(false);
                settings.edit().putBoolean("WoliLOG", false).apply();
                setTitle(getResources().getString(R.string.LogViewer_name) + " - disabled");
                break;
            case R.id.enable:
                menuItem_enable.setVisible(false);
                menuItem_disable.setVisible(true);
                settings.edit().putBoolean("WoliLOG", true).apply();
                setTitle(getResources().getString(R.string.LogViewer_name));
                break;
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                shareIntent.putExtra (Intent.EXTRA_SUBJECT,"WOLi-Log");

                // Each shown line is followed by "\n\r"; only the filtered lines are shared.
                StringBuilder sb = new StringBuilder();
                for (String s : viewLog){
                    sb.append(s).append("\n\r");
                }

                shareIntent.putExtra (Intent.EXTRA_TEXT,sb.toString());
                // The provider is null when the share item has no ShareActionProvider; the chooser
                // opens either way.
                if (mShareActionProvider != null) {
                    mShareActionProvider.setShareIntent(shareIntent);
                }
                startActivity(Intent.createChooser(shareIntent, "Share via "));

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Items handled by the switch are also passed to the superclass here, the same as in the
        // default case.
        return super.onOptionsItemSelected(item);
    }

}

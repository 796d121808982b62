/*
 * Edits three wake-lock settings kept in "WOLiPrefFile": an ON message, an OFF message and an
 * integer fallback time. onCreate finds the text fields and fills them, and onResume fills them
 * again from the preferences. onBackPressed, also reached from the exit menu item, parses and
 * saves the values, then finishes with result code WoliActivity.WAKELOCK_SETTINGS and a true
 * "SettingsSaved" extra. The help item shows or hides a help text.
 */
package at.asp1.woli;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class WakeLock_Settings extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences(
                "WOLiPrefFile", MODE_PRIVATE);

        int i;
        try {
            // Text that does not parse is saved as 0. There is no range check, so a typed "-5" is
            // stored as -5.
            i = Integer.parseInt(fbtime.getText().toString());
        } catch (NumberFormatException e) {
            i = 0;
            e.printStackTrace();
        }

        prefs.edit().putInt("FallBack", i).apply();
        prefs.edit().putString("WakeMessageON", messageON.getText().toString()).apply();
        prefs.edit().putString("WakeMessageOFF", messageOFF.getText().toString()).apply();
// Return
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("SettingsSaved", true);

        returnIntent.putExtras(bundle);
        setResult(WoliActivity.WAKELOCK_SETTINGS, returnIntent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_wakelock);

        SharedPreferences prefs = getSharedPreferences(
                "WOLiPrefFile", MODE_PRIVATE);

        messageON = (TextView) findViewById(R.id.WakeON);
        messageOFF = (TextView) findViewById(R.id.WakeOFF);
        fbtime = (TextView) findViewById(R.id.fallbacktime);

        messageON.setText(prefs.getString("WakeMessageON", ""));
        messageOFF.setText(prefs.getString("WakeMessageOFF", ""));

        fbtime.setText(String.valueOf(prefs.getInt("FallBack", 0)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wakelock_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle presses on the action bar items
        boolean res;
        switch (item.getItemId()) {
            case R.id.wakeexit:
                onBackPressed();
                res = super.onOptionsItemSelected(item);
                break;
            case R.id.wakehelp:
                TextView t = (TextView) findViewById(R.id.wakelockhelp);
                if (t.getVisibility() == View.GONE)
                    t.setVisibility(View.VISIBLE);
                else
                    t.setVisibility(View.GONE);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(
                "WOLiPrefFile", MODE_PRIVATE);

        // Reloading here replaces any unsaved text in the fields with the stored values each time
        // the activity resumes.
        if ((messageON != null)&&(messageOFF != null)&&(fbtime != null)) {
            messageON.setText(prefs.getString("WakeMessageON", ""));
            messageOFF.setText(prefs.getString("WakeMessageOFF", ""));

            fbtime.setText(String.valueOf(prefs.getInt("FallBack", 0)));
        }
    }

    /**
     * All three are assigned in onCreate and used by onResume and onBackPressed.
     */
    private TextView messageON;
    private TextView messageOFF;
    private TextView fbtime;

}

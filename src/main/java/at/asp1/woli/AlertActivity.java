/*
 * Shows the AlertItem carried in the launching intent as an AlertDialog that can appear over the
 * lock screen. Each resume registers a receiver for the at.asp1.woli.AlertReturn broadcast,
 * rebuilds the dialog from the intent and shows it, and each pause unregisters the receiver.
 * Pressing a button broadcasts that same action with the AlertItem and the button code, then
 * finishes. The receiver finishes the activity when such a broadcast carries a positive Action
 * equal to this alert's ID.
 */
package at.asp1.woli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

public class AlertActivity extends Activity {

    private AlertItem alertItem;
    private Intent intent;
    /**
     * Created once and reused across resumes.
     */
    AlertCancelReceiver alertCancelReceiver;
    private AlertDialog dialog;

    private class AlertCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("Action")) {
                // The button codes this activity broadcasts are negative (-1, -2, -3), so its own
                // replies never pass this check; only a positive code can close it.
                if (intent.getIntExtra("Action", 0) > 0) {
                    // Only a broadcast for this alert's ID closes it; other alerts are ignored.
                    if ((alertItem != null) && (alertItem.ID == intent.getIntExtra("Action", 0))) {
                        if (dialog != null)
                            dialog.dismiss();
                        finish();
                    }
                }
            }
        }
    }

    private class myOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Close the dialog get the ID from DialogInterface and send back
            Intent intent = new Intent("at.asp1.woli.AlertReturn");
            Bundle extras = new Bundle();
            extras.putParcelable("ActionItem", alertItem);
            // which is the DialogInterface button code: -1 for OK, -2 for Cancel, -3 for Action.
            extras.putInt("Action", which);
            intent.putExtras(extras);
            sendBroadcast(intent);
            dialog.dismiss();
            finish();
            onDestroy();
        }

    }

    private void makeDialog() {
        if (alertItem != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The icon field indexes WolisService.iconset.
            builder.setTitle(alertItem.title)
                    .setIcon(WolisService.iconset[alertItem.icon])
                    .setMessage(alertItem.message)
                    .setNegativeButton("Cancel", new myOnClickListener());
            // Cancel is always offered; OK appears only when feedback has more than three
            // characters, and Action only when action has more than three.
            if (alertItem.feedback.length() > 3) {
                builder.setPositiveButton("OK", new myOnClickListener());
            }
            if (alertItem.action.length() > 3) {
                builder.setNeutralButton("Action", new myOnClickListener());
            }
            dialog = builder.create();
        }
    }

    /**
     * The window flags are summed, which gives the same result as OR-ing them because each is a
     * distinct bit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*
         * Show over the lock screen and turn the screen on
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Get intent
        intent = this.getIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause before any resume, and each pause undoes the registration
        // made by the matching resume.
        if (alertCancelReceiver != null)
            this.unregisterReceiver(alertCancelReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get intent
        this.intent = this.getIntent();
        if (this.alertCancelReceiver == null)
            this.alertCancelReceiver = new AlertCancelReceiver();
        // Registered on every resume so that pause can unregister it each time.
        registerReceiver(this.alertCancelReceiver, new IntentFilter("at.asp1.woli.AlertReturn"));
        if (intent != null) {
            // Without an AlertItem extra there is nothing to show, so the activity finishes.
            if (this.intent.hasExtra("AlertItem")){
                this.alertItem = this.intent.getParcelableExtra("AlertItem");
                // The dialog is rebuilt from the intent on every resume, in place of the one shown
                // before.
                if (dialog != null)
                    dialog.dismiss();
                makeDialog();
                if (dialog != null)
                    dialog.show();
            } else {
                // Terminate with invalid (empty) intent
                this.finish();
            }
        }
    }
}

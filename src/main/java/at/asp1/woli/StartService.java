/*
 * Starts WolisService whenever it receives a broadcast, without looking at the intent's contents.
 */
package at.asp1.woli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myintent = new Intent(context, WolisService.class);
        context.startService(myintent);
    }
}

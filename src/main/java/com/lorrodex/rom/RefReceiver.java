/*
 * Logs every broadcast it receives together with the intent's "referrer" string extra, which is
 * logged as null when the extra is absent.
 */
package com.lorrodex.rom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RefReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i( "RefReceiver", "onReceive");
        String rawReferrerString = intent.getStringExtra("referrer");
        Log.e( "RefReceiver", "Referrer is: " +rawReferrerString );
    }
}

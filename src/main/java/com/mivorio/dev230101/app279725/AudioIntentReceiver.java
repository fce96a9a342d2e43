/*
 * Receives broadcasts through an onReceive whose body takes no action on its arguments.
 */
package com.mivorio.dev230101.app279725;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	}



}

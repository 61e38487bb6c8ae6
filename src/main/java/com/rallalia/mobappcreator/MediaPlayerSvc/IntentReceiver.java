/*
 * Stops MediaPlayerService entirely when the system reports audio becoming noisy, such as when
 * headphones are disconnected.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context ctx, Intent intent) {
    	// Every action is logged, but only the noisy-audio action has an effect.
    	Log.d("MobAppCreator", "IntentReceiver - onReceive - action received");
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        	Log.d("MobAppCreator", "IntentReceiver - onReceive - ACTION_AUDIO_BECOMING_NOISY received");
        	Intent myIntent = new Intent(ctx, MediaPlayerService.class );
            ctx.stopService(myIntent);
        }
    }
}

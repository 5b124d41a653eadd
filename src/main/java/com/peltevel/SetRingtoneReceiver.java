/*
 * Turns SetRingtoneService results into long toasts on the owning Audio45900. RINGTONE_SET names
 * the title and the kind of sound. ERROR names the kind and the error message.
 */
package com.peltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.Toast;

/**
 * Toasts what SetRingtoneService did.
 */
final class SetRingtoneReceiver extends BroadcastReceiver {
    final Audio45900 owner;

    SetRingtoneReceiver(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing type falls back to TYPE_RINGTONE, the same default the service uses.
        int type = intent.getIntExtra("com.peltevel.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String title = intent.getStringExtra("com.peltevel.SetRingtoneService.TITLE");
        if ("com.peltevel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            Toast.makeText(this.owner, this.owner.getString(R.string.ringtone_set, title,
                    this.owner.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if ("com.peltevel.SetRingtoneService.ERROR".equals(action)) {
            // The message extra may be null when the caught exception had no message.
            Toast.makeText(this.owner, this.owner.getString(R.string.unable_to_set_error,
                    this.owner.getRingtoneTypeName(type), intent.getStringExtra("com.peltevel.extra.ERROR_MESSAGE")),
                    Toast.LENGTH_LONG).show();
        }
    }
}

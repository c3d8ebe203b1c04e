/*
 * Runs when an item's track info cannot be got: dialog 3 is removed and a long toast reports the
 * failure.
 */
package com.valnetia.lagunatalpopuler;

import android.widget.Toast;

final class Audio438784_NoTrackRunnable implements Runnable {

    final Audio438784 activity;

    Audio438784_NoTrackRunnable(Audio438784 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

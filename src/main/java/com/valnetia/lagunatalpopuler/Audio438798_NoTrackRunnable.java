package com.valnetia.lagunatalpopuler;

import android.widget.Toast;

final class Audio438798_NoTrackRunnable implements Runnable {
    final Audio438798 activity;

    Audio438798_NoTrackRunnable(Audio438798 that) {
        activity = that;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.valnetia.lagunatalpopuler;

import android.widget.Toast;

final class Audio438784_NoTrackRunnable implements Runnable {

    final Audio438784 activity;

    Audio438784_NoTrackRunnable(Audio438784 audio438784) {
        activity = audio438784;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}

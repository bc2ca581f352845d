/*
 * Closes dialog 3 on the Audio377133 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dev.app.meryam.fariss;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio377133 audioScreen;

    TrackInfoErrorRunnable(Audio377133 audio377133) {
        this.audioScreen = audio377133;
    }

    @Override
    public final void run() {
        this.audioScreen.removeDialog(3);

        Toast.makeText(this.audioScreen,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

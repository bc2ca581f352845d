/*
 * Runnable that, when run, dismisses the owner's dialog 3 and shows its unable_to_get_track_info
 * string as a long toast.
 */
package com.dev.app.meryam.fariss;

import android.widget.Toast;

final class Audio377122ErrorTask implements Runnable {
    final Audio377122 owner;

    Audio377122ErrorTask(Audio377122 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

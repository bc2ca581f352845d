/*
 * Runnable that, when run, removes the owner's dialog with id 3 and shows a long toast saying
 * track info couldn't be obtained.
 */
package com.dev.app.meryam.fariss;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    final Audio377137 owner;

    TrackInfoFailedTask(Audio377137 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

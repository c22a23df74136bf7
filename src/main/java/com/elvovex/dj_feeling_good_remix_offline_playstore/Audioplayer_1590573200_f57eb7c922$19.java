/*
 * Closes the info-lookup dialog and shows a long toast saying track info could not be fetched.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.widget.Toast;

final class Audioplayer_1590573200_f57eb7c922$19 implements Runnable {

    final Audioplayer_1590573200_f57eb7c922 outer;

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);

        // let them know info was unavailable
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
    /**
     * Holds only the activity, which is both the dialog owner and the toast context.
     */
    Audioplayer_1590573200_f57eb7c922$19(Audioplayer_1590573200_f57eb7c922 outer) {
        this.outer = outer;
    }
}

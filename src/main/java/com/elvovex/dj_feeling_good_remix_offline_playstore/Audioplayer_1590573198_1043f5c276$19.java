/*
 * Ends a failed track info lookup by closing the lookup dialog and showing a long toast saying the
 * track info could not be retrieved.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.widget.Toast;

final class Audioplayer_1590573198_1043f5c276$19 implements Runnable {
    final Audioplayer_1590573198_1043f5c276 activity;
    
    Audioplayer_1590573198_1043f5c276$19(final Audioplayer_1590573198_1043f5c276 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        // Dialog 3 is removed and no info dialog is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Ends an info lookup without showing track info. It closes the lookup dialog and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.widget.Toast;

final class Audioplayer_1590573202_aea76856ce$19 implements Runnable {
    final Audioplayer_1590573202_aea76856ce activity;

    Audioplayer_1590573202_aea76856ce$19(Audioplayer_1590573202_aea76856ce activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

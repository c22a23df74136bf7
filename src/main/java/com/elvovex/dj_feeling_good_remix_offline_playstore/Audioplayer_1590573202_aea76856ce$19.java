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
        ((Audioplayer_1590573202_aea76856ce)this.activity).removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(((Audioplayer_1590573202_aea76856ce)this.activity), R.string.unable_to_get_track_info, 1).show();
    }
}

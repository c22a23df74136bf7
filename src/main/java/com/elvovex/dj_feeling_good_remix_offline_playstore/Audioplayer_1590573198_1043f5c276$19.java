package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.widget.Toast;

final class Audioplayer_1590573198_1043f5c276$19 implements Runnable {
    final Audioplayer_1590573198_1043f5c276 this$0;
    
    Audioplayer_1590573198_1043f5c276$19(final Audioplayer_1590573198_1043f5c276 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no info dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

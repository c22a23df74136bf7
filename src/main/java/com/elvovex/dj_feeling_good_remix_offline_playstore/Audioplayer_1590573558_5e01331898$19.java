/*
 * Runnable that closes the info lookup dialog and shows a long toast saying track info could not
 * be fetched. Its owner also serves as the toast's Context.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.widget.Toast;

final class Audioplayer_1590573558_5e01331898$19
  implements Runnable
{
  final Audioplayer_1590573558_5e01331898 owner;

  Audioplayer_1590573558_5e01331898$19(Audioplayer_1590573558_5e01331898 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
	// Removes dialog 3 before the toast.
	this.owner.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Removes dialog 3 and shows a long error toast. Unlike the listener's success path, it leaves
 * infoTask and the track-info fields unchanged.
 */
package com.quavebex.bagai;

import android.widget.Toast;

final class Audio542902_TrackInfoError
   implements Runnable
{
   final Audio542902 activity;

   Audio542902_TrackInfoError(Audio542902 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

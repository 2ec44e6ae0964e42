package com.quavebex.bagai;

import android.widget.Toast;

final class Audio542902$19
   implements Runnable
{
   final Audio542902 this$0;

   Audio542902$19(Audio542902 audio542902)
   {
      this$0 = audio542902;
   }

   /**
    * Dismisses dialog 3 and tells the user the track info could not be fetched.
    */
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

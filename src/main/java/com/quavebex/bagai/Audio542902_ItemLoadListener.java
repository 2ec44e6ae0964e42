/*
 * Forwards one item's load outcome to the Audio542902 activity: results show track info, and only
 * error codes -3 and -1 keep their message on it.
 */
package com.quavebex.bagai;

final class Audio542902_ItemLoadListener
   implements AudioItemLoader.ItemLoadListener
{
   final Audio542902 activity;

   final AudioItem item;

   Audio542902_ItemLoadListener(Audio542902 activity, AudioItem item)
   {
      this.activity = activity; this.item = item;
   }

   @Override
   public final void onLoaded(AudioLoadResult result)
   {
      activity.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String message, int code)
   {
      if (code == -3 || code == -1)
      {
         activity.loadErrorMessage = message;
      }
   }
}

package com.quavebex.bagai;

final class Audio542902$16
   implements AudioItemLoader.ItemLoadListener
{
   final Audio542902 this$0;

   final AudioItem val$item;

   Audio542902$16(Audio542902 audio542902, AudioItem audioitem)
   {
      this$0 = audio542902; val$item = audioitem;
   }

   @Override
   public final void onLoaded(AudioLoadResult result)
   {
      this$0.showTrackInfo(val$item, result);
   }

   /**
    * Only codes -3 and -1 store the message on the outer activity; any other code is dropped
    * without a trace.
    */
   @Override
   public final void onError(String message, int code)
   {
      if (code == -3 || code == -1)
      {
         this$0.loadErrorMessage = message;
      }
   }
}

package com.quavebex.bagai;

final class Audio542902$18
   implements Runnable
{
   final Audio542902 this$0;

   final AudioItem val$item;

   Audio542902$18(Audio542902 audio542902, AudioItem audioitem)
   {
      this$0 = audio542902; val$item = audioitem;
   }

   /**
    * Fallback path with no track info: only the item's title and description are shown, and the
    * other fields are blanked so earlier values do not linger.
    */
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.infoTask = null;
      this$0.pendingTrackInfoItem = null;
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.infoGenre = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}

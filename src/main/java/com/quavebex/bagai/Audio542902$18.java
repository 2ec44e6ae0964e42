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
      Audio542902.access$5300(this$0);
      Audio542902.access$5500(this$0);
      this$0.infoTitle = val$item.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
      this$0.infoComment = "";
      this$0.infoDescription = val$item.description;
      Audio542902.access$5100(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}

package com.quavebex.bagai;

final class Audio542902$17
   implements TrackInfoListener
{
   final Audio542902 this$0;

   final AudioItem val$item;

   Audio542902$17(Audio542902 audio542902, AudioItem audioitem)
   {
      this$0 = audio542902; val$item = audioitem;
   }

   /**
    * Title and description always come from the item, and the comment is always cleared; the other
    * fields come from the loaded info.
    */
   @Override
   public final void onTrackInfoLoaded(TrackInfo ti)
   {
      this$0.removeDialog(3);
      Audio542902.access$5300(this$0);
      this$0.infoTitle = val$item.title;
      // A null result blanks the fields so values from an earlier track do not show.
      if (ti != null)
      {
         this$0.infoArtist = ti.artist;
         this$0.infoAlbum = ti.album;
         this$0.infoGenre = ti.genre;
      }
      else
      {
         this$0.infoArtist = "";
         this$0.infoAlbum = "";
         this$0.infoGenre = "";
      }
      this$0.infoComment = "";
      this$0.infoDescription = val$item.description;
      Audio542902.access$5100(this$0);
      this$0.showingTrackInfo = true;
      Audio542902.access$5500(this$0);
      this$0.showDialog(2);
   }
}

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
    * Title and description always come from the item, and the stream status is always cleared; the other
    * fields come from the loaded info.
    */
   @Override
   public final void onTrackInfoLoaded(TrackInfo ti)
   {
      this$0.removeDialog(3);
      this$0.infoTask = null;
      this$0.trackInfoTitle = val$item.title;
      // A null result blanks the fields so values from an earlier track do not show.
      if (ti != null)
      {
         this$0.trackInfoArtist = ti.artist;
         this$0.trackInfoAlbum = ti.album;
         this$0.infoGenre = ti.genre;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.infoGenre = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.pendingTrackInfoItem = null;
      this$0.showDialog(2);
   }
}

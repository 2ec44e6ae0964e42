package com.quavebex.bagai;

final class Audio542902_TrackInfoListener
   implements TrackInfoListener
{
   final Audio542902 activity;

   final AudioItem item;

   Audio542902_TrackInfoListener(Audio542902 activity, AudioItem item)
   {
      this.activity = activity; this.item = item;
   }

   /**
    * Title and description always come from the item, and the stream status is always cleared; the other
    * fields come from the loaded info.
    */
   @Override
   public final void onTrackInfoLoaded(TrackInfo ti)
   {
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.trackInfoTitle = item.title;
      // A null result blanks the fields so values from an earlier track do not show.
      if (ti != null)
      {
         activity.trackInfoArtist = ti.artist;
         activity.trackInfoAlbum = ti.album;
         activity.infoGenre = ti.genre;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.infoGenre = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.pendingTrackInfoItem = null;
      activity.showDialog(2);
   }
}

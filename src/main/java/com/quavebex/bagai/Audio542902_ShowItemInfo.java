/*
 * Shows an item's info without loading its tags. Title and description come from the item, artist,
 * album, genre and stream status are set blank, and dialog 3 is removed before dialog 2 is shown.
 */
package com.quavebex.bagai;

final class Audio542902_ShowItemInfo
   implements Runnable
{
   final Audio542902 activity;

   final AudioItem item;

   Audio542902_ShowItemInfo(Audio542902 activity, AudioItem item)
   {
      this.activity = activity; this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      // Clears the running task and the pending item, as the track-info listener does when loading
      // ends.
      activity.infoTask = null;
      activity.pendingTrackInfoItem = null;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.infoGenre = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}

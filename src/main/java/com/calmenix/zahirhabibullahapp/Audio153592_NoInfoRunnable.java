/*
 * A Runnable that shows the owner's dialog 2 built from the AudioItem alone, when no tags are at
 * hand. It fills the owner's trackInfo fields and refreshes them before showing the dialog.
 */
package com.calmenix.zahirhabibullahapp;

final class Audio153592_NoInfoRunnable
    implements Runnable
{

    Audio153592_NoInfoRunnable(Audio153592 audio153588, AudioItem audioitem)
    {
        owner = audio153588;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as the listener path, but with only the item's title and
        // description; the artist, album and year are blanked.
        owner.removeDialog(3);
        owner.refreshTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Empty rather than null, so these fields are never null here; title and description are
        // copied from the item exactly as they are.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio153592 owner;
    final AudioItem item;
}

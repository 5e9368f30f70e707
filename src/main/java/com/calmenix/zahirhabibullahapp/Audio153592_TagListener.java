/*
 * Receives the tags that a TrackInfoTask reads for one AudioItem and shows them in the owner's
 * dialog 2. The title and description come from the item rather than from the tags.
 */
package com.calmenix.zahirhabibullahapp;

final class Audio153592_TagListener implements TrackMetadataListener
{
    Audio153592_TagListener(Audio153592 audio153588, AudioItem audioitem)
    {
        owner = audio153588;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo gives empty strings, so
        // the fields are never null. All fields are set before refreshTrackInfoFields and
        // showDialog use them.
        owner.removeDialog(3);
        owner.refreshTrackInfoState();
        // The title always comes from the item, never from the tags.
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag read has no shoutcast text; fetched stream results take the showTrackInfo path in
        // Audio153592_StreamListener instead.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        // Called after the fields are refreshed and showingTrackInfo is set, just before the
        // dialog is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio153592 owner;
    final AudioItem item;
}

/*
 * Fallback that shows track info with only the item's title and description, blanking the other
 * fields, after removing dialog 3 and cleaning up the metadata work.
 */
package com.mivorio.dev531164.app555936;

final class Audio180304$18 implements Runnable {

    final AudioItem item;
    final Audio180304 owner;

    Audio180304$18(final Audio180304 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        
        owner.metadataCleanup();

        // Unlike the metadata listener, this calls completeShowDialog before setting the fields.
        owner.completeShowDialog();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.readFromMetadataExtractor();
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        // The label marks this path apart from the successful metadata one.
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Checks Playlist and AudioItem on small lists made by list: cursor moves under each repeat mode
 * and advance reason, index and lookup bounds, shuffling, the levels of equality, building from
 * resource arrays, and parceling. list gives count tracks whose uri, title and description are all
 * u0, u1 and so on, all of type remote, so two lists of the same size hold equal items.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The playlist rules the screens and the player rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Package-private so that PlaylistManagerTest can build playlists the same way.
     */
    static Playlist list(String id, int count) {
        String[] uris = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            uris[i] = "u" + i;
        }
        Arrays.fill(types, "remote");
        return new Playlist.PlaylistBuilder(id, "T").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void cursorFollowsRepeatModesAndLookupsFindItems() {
        Playlist p = list("a", 3);
        // A new playlist has no current track: index -1 and no current item.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isValidIndex(-1));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
        // An index past the end leaves the cursor at -1.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.isSelectable(-1));

        // From -1, a manual advance moves to 0.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, previous at 0 stays at 0. With ALL_TRACKS it wraps to the last index,
        // 2, and advance from 2 wraps back to 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion, but a manual advance still moves on, here from 0 to 1.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.isSelectable(1));
        assertFalse(p.isSelectable(0));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With repeat off, completing the last track clears the cursor to -1.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());

        assertEquals("u1", p.getUrl(1));
        assertEquals(1, p.indexOfUri("u1"));
        assertEquals(-1, p.indexOfUri("x"));
        // indexOf matches an equal item from another playlist, not only the same object.
        assertEquals(2, p.indexOf(list("b", 3).getItem(2)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, p.getItem(0)));
        assertFalse(p.getItem(0).isSame(AudioItem.empty()));
        // areSame matches equal items from different playlists; null never matches.
        assertTrue(AudioItem.areSame(p.getItem(0), list("b", 1).getItem(0)));
    }

    @Test
    public void shuffleReordersButKeepsContentAndCurrentTrack() {
        // With twenty tracks, the chance that a shuffle keeps the original order is tiny; the
        // assertFalse on hasSameTracks below relies on that.
        Playlist p = list("a", 20);
        Playlist copy = list("a", 20);
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        assertTrue(p.hasSameTracks(copy));
        p.shuffle();
        // The current item object is still current after the shuffle.
        assertSame(current, p.getCurrentItem());
        assertFalse(p.hasSameTracks(copy));
        // sameAs ignores order but needs the same id and size. isEqualTo holds for the playlist
        // itself but not for the unshuffled copy.
        assertTrue(p.sameAs(copy));
        assertFalse(p.sameAs(null));
        assertFalse(p.sameAs(list("b", 20)));
        assertFalse(p.sameAs(list("a", 19)));
        assertTrue(p.isEqualTo(p));
        assertFalse(p.isEqualTo(copy));
    }

    @Test
    public void resourceArraysGiveEveryKindAndOnlyFeedsNeedExpanding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio575302";
        Playlist p = builder.fromResources(context, R.array.Audio575302_track_files, R.array.Audio575302_track_titles,
                R.array.Audio575302_track_descriptions, R.array.Audio575302_track_types).build();
        // The Audio575302 arrays give four items: an asset at 0, a cacheable remote file at 1 and
        // a stream at 3.
        assertEquals(4, p.size());
        assertEquals("Audio575302", p.id);
        AudioItem asset = p.getItem(0);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.isRemote());
        // Opening folder/uri from the assets shows the asset item's path resolves; a missing asset
        // would throw.
        context.getAssets().open(p.folder + "/" + asset.uri).close();
        AudioItem remote = p.getItem(1);
        assertTrue(remote.isCacheable() && remote.isRemote() && !remote.mediaType.isStream());
        AudioItem live = p.getItem(3);
        assertTrue(live.mediaType.isStream() && live.isRemote() && !live.isCacheable());

        // Of the three array sets, only Audio575302's needs no expanding.
        assertFalse(Playlist.isExpandable(context, R.array.Audio575302_track_types, R.array.Audio575302_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio575297_track_types, R.array.Audio575297_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio575308_track_types, R.array.Audio575308_track_files));

        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // Writing leaves the parcel at its end, so it must be rewound before reading.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSame(live));
        assertEquals(live.title, back.title);
        // The media type comes back as the STREAM constant itself.
        assertSame(AudioItem.MediaType.STREAM, back.mediaType);
    }
}

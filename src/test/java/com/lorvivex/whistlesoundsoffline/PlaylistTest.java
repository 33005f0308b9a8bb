/*
 * Unit tests of Playlist and AudioItem on the two-track asset list built from the page's resource
 * arrays. They check how lists and items are matched, round-trip an item through a Parcel, and
 * step advance and previous through each repeat mode, checking the current index after each step.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.lorvivex.whistlesoundsoffline.Playlist.AdvanceReason;
import com.lorvivex.whistlesoundsoffline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String FOLDER = "Audio545349/playlist_986902_856181_545349";
	private final Context context = RuntimeEnvironment.getApplication();

	/** The list as page 545349 builds it: two asset sounds. */
	private Playlist pageList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = FOLDER;
		return builder.fromResources(context, R.array.Audio545349_track_files, R.array.Audio545349_track_titles,
				R.array.Audio545349_track_descriptions, R.array.Audio545349_track_types).build();
	}

	@Test
	public void listsAndItemsMatchByIdUriOrValue() {
		Playlist list = pageList();
		assertFalse(Playlist.isExpandable(context, R.array.Audio545349_track_types, R.array.Audio545349_track_files));
		assertEquals(FOLDER, list.id);
		assertTrue(list.isSamePlaylist(pageList()));
		// Two separate builds share an id, so isSamePlaylist holds but sameAs does not.
		assertFalse(list.sameAs(pageList()));
		assertFalse(list.isSamePlaylist(null));

		AudioItem second = list.getItem(1);
		assertEquals("whistle_2.ogg", second.uri);
		assertTrue(second.isAsset() && !second.hasSubtitle());
		// An index past the end gives null rather than throwing.
		assertNull(list.getItem(2));
		AudioItem other = new AudioItem(second.uri, second.title, second.description, second.type);
		assertEquals(1, list.indexOf(other));
		other.title = "Renamed";
		// indexOf compares the title too, so a renamed copy is no longer found, while indexOfUri
		// still finds index 1.
		assertEquals(-1, list.indexOf(other));
		assertEquals(1, list.indexOfUri(other.uri));
		assertTrue(second.matches(other));
		assertFalse(second.matches(AudioItem.empty()));
		// An empty item matches nothing, not even another empty item.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));

		Parcel parcel = Parcel.obtain();
		second.writeToParcel(parcel, 0);
		// The position must go back to 0 before reading, or createFromParcel would start at the
		// end of the written data.
		parcel.setDataPosition(0);
		assertTrue(AudioItem.areSame(second, AudioItem.CREATOR.createFromParcel(parcel)));
		parcel.recycle();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist list = pageList();
		// A manual advance from the new list selects index 0; two completions then go to 1 and,
		// with repeat off, past the end to -1.
		list.advance(AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.advance(AdvanceReason.COMPLETED);
		assertTrue(list.isCurrentIndex(1));
		list.advance(AdvanceReason.COMPLETED);
		assertEquals(-1, list.getCurrentIndex());
		assertFalse(list.isCurrentIndex(-1));

		list.repeatMode = RepeatMode.ONE_TRACK;
		list.setCurrentIndex(1);
		list.advance(AdvanceReason.COMPLETED);
		assertEquals(1, list.getCurrentIndex());
		// ONE_TRACK repeats only on completion; a manual advance from the last track still ends at
		// -1.
		list.advance(AdvanceReason.MANUAL);
		assertEquals(-1, list.getCurrentIndex());

		list.repeatMode = RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(1);
		list.advance(AdvanceReason.COMPLETED);
		// ALL_TRACKS wraps forward from 1 to 0, and previous wraps back from 0 to 1.
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(1, list.getCurrentIndex());

		list.repeatMode = RepeatMode.OFF;
		list.previous();
		list.previous();
		// With repeat off, previous goes from 1 to 0 and then stays at 0.
		assertEquals(0, list.getCurrentIndex());
	}
}

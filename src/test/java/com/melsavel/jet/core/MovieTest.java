/*
 * Drives MoviePlayer, the activity PlayMovie starts, through Robolectric's media player shadow. It
 * checks where each source is read from (plain path, URL, APK asset, OBB expansion zip), how the
 * surface is fitted to the video's aspect, the volumes when a separate audio track follows '>',
 * and when playback starts, finishes and releases its players. It also checks ZipResourceFile and
 * MoviePlaybackTask. setUp makes every medium a one-second 640x480 video and records players in
 * creation order, so players.get(0) is the video and players.get(1) the audio.
 */
package com.melsavel.jet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
	/** Every test medium is this long, so a descriptor's source reads as its content. */
	private static final int MEDIA_LENGTH = 11;

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<MoviePlayer> controller;
	private MoviePlayer moviePlayer;
	private SurfaceView surface;

	@Before
	public void setUp() {
		// The host's media: any source plays for a second, its video is 640x480, and a file
		// descriptor source is known by the bytes at its offset.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// Robolectric players report no video size by default, so each shadow's size fields are
		// set by reflection when it is created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 480);
			players.add(player);
		});
		// A descriptor source becomes a data source named after 11 bytes read at its offset, so
		// tests can compare it with texts such as "asset movie" or "obb movie!!", each 11
		// characters long.
		DataSource.setFileDescriptorTransform((fd, offset) -> read(fd, offset, MEDIA_LENGTH));
	}

	/**
	 * A positional channel read leaves the descriptor's own position alone and keeps only the
	 * bytes actually read, so a read near the end gives a shorter string; IOException is wrapped
	 * so the method fits the lambda.
	 */
	private static String read(FileDescriptor fd, long offset, int length) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(length);
			new FileInputStream(fd).getChannel().read(buffer, offset);
			return new String(buffer.array(), 0, buffer.position());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts MoviePlayer as PlayMovie does, lays it out at 1280x720 and creates its surface. */
	private void play(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayer.class).putExtra("path", path);
		controller = Robolectric.buildActivity(MoviePlayer.class, intent).setup();
		moviePlayer = controller.get();
		ViewGroup content = moviePlayer.findViewById(android.R.id.content);
		// The surface MoviePlayer adds is taken to be the last child of the content view.
		surface = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
		// A 1280x720 layout gives the fitting code a known screen size.
		surface.layout(0, 0, 1280, 720);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Robolectric does not create the surface by itself, so each registered callback is told
		// by hand that it now exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Tells MoviePlayer that the first player's video is 640x480, as the player would once it
	 * knows the size.
	 */
	private void videoSizeKnown() {
		moviePlayer.onVideoSizeChanged(players.get(0), 640, 480);
	}

	@Test
	public void playsSdcardPathFittedToItsAspectAndFinishesOnClick() {
		play("/sdcard/movies/intro.mp4");
		MediaPlayer video = players.get(0);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource("/sdcard/movies/intro.mp4"), shadowOf(video).getDataSource());
		assertEquals(0.6f, shadowOf(video).getLeftVolume(), 0f);
		// A 4:3 video in a 1280x720 area is limited by height: 720 * 4 / 3 = 960 wide, 720 high.
		assertEquals(960, surface.getLayoutParams().width);
		assertEquals(720, surface.getLayoutParams().height);

		// Idling alone must not start playback; it only starts once the video size is known as
		// well.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.isPlaying());
		videoSizeKnown();
		assertTrue(video.isPlaying());

		surface.performClick();
		assertTrue(moviePlayer.isFinishing());
	}

	@Test
	public void endOfVideoFinishesAndPauseReleasesThePlayers() {
		play("http://127.0.0.1/intro.mp4");
		MediaPlayer video = players.get(0);
		assertEquals(DataSource.toDataSource("http://127.0.0.1/intro.mp4"), shadowOf(video).getDataSource());
		// Reaching the end of the video finishes the activity; pausing then releases the player,
		// leaving it in the END state.
		shadowOf(video).invokeCompletionListener();
		assertTrue(moviePlayer.isFinishing());

		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(video).getState());
	}

	@Test
	public void separateAudioTrackStartsOnlyWhenBothAreReady() {
		// A path written as video>audio gives two players: the video is muted and the audio plays
		// at 0.6.
		play("/sdcard/intro.mp4>/sdcard/intro.ogg");
		MediaPlayer video = players.get(0);
		MediaPlayer audio = players.get(1);
		assertEquals(DataSource.toDataSource("/sdcard/intro.ogg"), shadowOf(audio).getDataSource());
		assertEquals(0f, shadowOf(video).getLeftVolume(), 0f);
		assertEquals(0.6f, shadowOf(audio).getLeftVolume(), 0f);

		// The video is ready and its size known before the audio is ready.
		shadowOf(video).invokePreparedListener();
		videoSizeKnown();
		assertFalse(video.isPlaying());
		assertFalse(audio.isPlaying());

		shadowOf(audio).invokePreparedListener();
		assertTrue(video.isPlaying());
		assertTrue(audio.isPlaying());
	}

	@Test
	public void playsFromTheApksAssets() {
		// Bare names are read from the APK's assets; the expected texts are the first 11 bytes of
		// those asset files.
		play("intro.mp4>intro.ogg");
		assertEquals(DataSource.toDataSource("asset movie"), shadowOf(players.get(0)).getDataSource());
		assertEquals(DataSource.toDataSource("asset sound"), shadowOf(players.get(1)).getDataSource());
	}

	/** Writes a zip whose entries are stored uncompressed, as an OBB expansion file is. */
	private static void writeStoredZip(File file, String... namesAndContents) throws IOException {
		// STORED entries need their size and CRC set before putNextEntry, as ZipOutputStream
		// requires; the arguments come in pairs of name and content.
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			byte[] data = namesAndContents[i + 1].getBytes();
			ZipEntry entry = new ZipEntry(namesAndContents[i]);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		zip.close();
	}

	@Test
	public void playsFromTheObbExpansionFile() throws IOException {
		// The main expansion file for version 1, matching obb_version in the manifest, in the
		// app's OBB folder under external storage.
		String obb = Environment.getExternalStorageDirectory() + "/Android/obb/com.dornero.firemansam2/main.1.com.dornero.firemansam2.obb";
		// first.mp4 comes before movie.mp4, so the descriptor's start offset must be the entry's
		// own data offset, not zero.
		writeStoredZip(new File(obb), "first.mp4", "first movie", "movie.mp4", "obb movie!!");
		play("movie.mp4");
		assertEquals(DataSource.toDataSource("obb movie!!"), shadowOf(players.get(0)).getDataSource());
	}

	@Test
	public void zipResourceFileGivesAStoredEntrysBytesOrNoDescriptor() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "res.zip");
		writeStoredZip(file, "a.txt", "first entry", "b.txt", "second entry, longer");
		ZipResourceFile zip = new ZipResourceFile(file.getPath());

		assertNull(zip.getAssetFileDescriptor("missing.txt"));
		AssetFileDescriptor afd = zip.getAssetFileDescriptor("b.txt");
		// "second entry, longer" is 20 bytes; the start offset skips the first entry and both
		// local headers.
		assertEquals(20, afd.getLength());
		assertEquals("second entry, longer", read(afd.getFileDescriptor(), afd.getStartOffset(), 20));
	}

	@Test
	public void playbackTaskAddsAFullScreenMovieViewAndPlays() {
		JetNativeActivity activity = Robolectric.buildActivity(JetNativeActivity.class).setup().get();
		// runOnUiThread runs the task at once when called on the main thread, so the view can be
		// checked right away.
		activity.runOnUiThread(new MoviePlaybackTask(activity, "/sdcard/intro.mp4"));

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(content, activity.m_VideoView.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.m_VideoView.getLayoutParams().width);
		assertEquals("/sdcard/intro.mp4", shadowOf(activity.m_VideoView).getVideoPath());
		assertTrue(activity.m_VideoView.isPlaying());
	}
}

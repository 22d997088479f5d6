/*
 * Exercises JetNativeActivity under Robolectric: how it picks and keeps a device id, reads memory
 * size, hashes its signature, starts browser, camera and movie intents, saves images, toggles the
 * keyboard and screen-on flag, forwards other activity results to EventExchange, and reacts to
 * licence answers through Zirconia. setUp clears the licence singleton and builds a fresh activity
 * for each test. Static helpers such as GetDeviceId and ShowKeyboard take no activity argument,
 * yet their effects are checked on the activity built in setUp. Results are read back through the
 * shadows of the activity, package manager, content resolver and main looper.
 */
package com.melsavel.jet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JetNativeActivityTest {
	/**
	 * The package name the shadow package manager knows the app by; tests edit its package info to
	 * change the signatures and the manifest meta-data the activity reads.
	 */
	private static final String PACKAGE = "com.dornero.firemansam2";

	private JetNativeActivity activity;

	@Before
	public void setUp() {
		// The licence wrapper is a process-wide singleton tied to the activity of its time.
		ReflectionHelpers.setStaticField(Zirconia.class, "m_Instance", null);
		// setup() runs the whole create, start and resume sequence, so anything the activity does
		// in onCreate has already happened when a test begins.
		activity = Robolectric.buildActivity(JetNativeActivity.class).setup().get();
	}

	/**
	 * Writes the secure Android id into the shadow content resolver, where GetDeviceId is expected
	 * to look for it.
	 */
	private void setAndroidId(String id) {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/**
	 * Reads the "InstallId" key of the private "Jet" preferences, where GetDeviceId is expected to
	 * keep its choice; gives null when nothing has been stored yet.
	 */
	private String storedId() {
		return activity.getSharedPreferences("Jet", Context.MODE_PRIVATE).getString("InstallId", null);
	}

	@Test
	public void deviceIdIsTheAndroidIdKeptInPrefs() {
		setAndroidId("0123456789abcdef");
		assertEquals("0123456789abcdef", JetNativeActivity.GetDeviceId());
		assertEquals("0123456789abcdef", storedId());

		// Once an id has been stored, a changed Android id no longer matters: the stored value
		// wins over the setting.
		setAndroidId("fedcba9876543210");
		assertEquals("0123456789abcdef", JetNativeActivity.GetDeviceId());
	}

	@Test
	public void faultyAndroidIdGivesAStoredRandomId() {
		// The test treats this Android id as faulty; GetDeviceId must not return it and must store
		// a random id instead. The pattern allows 1 to 16 lowercase hex digits, so a shorter
		// random value still passes.
		setAndroidId("9774d56d682e549c");
		String id = JetNativeActivity.GetDeviceId();
		assertNotEquals("9774d56d682e549c", id);
		assertTrue(id, id.matches("[0-9a-f]{1,16}"));
		assertEquals(id, storedId());
		// A second call gives the stored id back instead of drawing a new random one.
		assertEquals(id, JetNativeActivity.GetDeviceId());
	}

	@Test
	public void totalMemoryIsMemTotalInBytes() throws IOException {
		// The first line of the host's /proc/meminfo is MemTotal in kB; stripping every non-digit
		// leaves the number, and the activity must report it in bytes, e.g. "MemTotal: 16384000
		// kB" gives 16384000 * 1024 = 16777216000. The test therefore needs a Linux host.
		BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		String first = reader.readLine();
		reader.close();
		long kb = Long.parseLong(first.replaceAll("[^0-9]", ""));
		assertEquals(kb * 1024, JetNativeActivity.getTotalMemory());
	}

	@Test
	public void applicationHashIsBase64ShaOfTheSignatureOrEmpty() throws Exception {
		// Four signature bytes are installed; the expected hash is their SHA-1 digest in Base64
		// with DEFAULT flags, which ends the text with a newline, so ShowApplicationHash must use
		// the same flags to match.
		byte[] signature = { 1, 2, 3, 4 };
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
				new Signature[] { new Signature(signature) };
		String expected = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signature), Base64.DEFAULT);
		assertEquals(expected, activity.ShowApplicationHash());

		// With the package gone, ShowApplicationHash must give an empty string rather than throw.
		shadowOf(activity.getPackageManager()).removePackage(PACKAGE);
		assertEquals("", activity.ShowApplicationHash());
	}

	@Test
	public void browserIsStartedForTheUrl() {
		activity.StartBrowser("http://127.0.0.1/page");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/page"), started.getData());
	}

	/**
	 * The fixed file that the capture intent is told to write to, image.jpg at the external
	 * storage root, whatever path StartCamera was given.
	 */
	private File cameraImage() {
		return new File(Environment.getExternalStorageDirectory(), "image.jpg");
	}

	/**
	 * Asserts that StartCamera creates the target file at once, starts image capture for result
	 * with request code 43 and output image.jpg, and that the camera mode is then 1; the returned
	 * record lets the caller deliver the camera's result.
	 */
	private IntentForResult startCamera(String path) {
		activity.StartCamera(path);
		assertTrue(new File(path).exists());
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(43, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(Uri.fromFile(cameraImage()), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(1, activity.ResetCameraMode());
		return started;
	}

	/**
	 * NATIVE graphics mode makes Bitmap.compress and BitmapFactory work on real pixels, which the
	 * size and MIME checks below depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraImageIsDownscaledToAPngOnce() throws IOException {
		String path = new File(activity.getCacheDir(), "photo.png").getPath();
		IntentForResult started = startCamera(path);
		FileOutputStream out = new FileOutputStream(cameraImage());
		// A 3000x2100 JPEG is put where the camera would write; after RESULT_OK the activity must
		// save a PNG at the given path scaled to 1000x700, keeping the 10:7 ratio (3000 / 3 =
		// 1000, 2100 / 3 = 700).
		Bitmap.createBitmap(3000, 2100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		// Mode 2 reports a delivered image; the next read gives 0, so each result is reported
		// exactly once.
		assertEquals(2, activity.ResetCameraMode());
		assertEquals(0, activity.ResetCameraMode());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode gives the width, height and MIME type without loading pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		assertEquals("image/png", options.outMimeType);
		assertEquals(1000, options.outWidth);
		assertEquals(700, options.outHeight);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cancelledOrMissingCameraImageIsReportedOnce() {
		String path = new File(activity.getCacheDir(), "photo.png").getPath();
		IntentForResult started = startCamera(path);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// Mode 3 reports a cancelled capture, and reading it clears it to 0 as well.
		assertEquals(3, activity.ResetCameraMode());
		assertEquals(0, activity.ResetCameraMode());

		// OK, but the camera wrote no image.
		started = startCamera(path);
		// No image.jpg was written in this test, so even RESULT_OK must be reported as 3.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(3, activity.ResetCameraMode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageIsCopiedToTheGallery() throws IOException {
		File image = new File(activity.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();

		// CopyImageToGallery must insert into the external images content URI; only the first
		// recorded insert is checked.
		activity.CopyImageToGallery(image.getPath());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void movieIsPlayingUntilItsResultComesBack() {
		// PlayMovie must start MoviePlayer for result with request code 42 and the path as the
		// "path" extra; IsMoviePlaying stays true until that result comes back.
		activity.PlayMovie("intro.mp4");
		assertTrue(activity.IsMoviePlaying());
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(42, started.requestCode);
		assertEquals(MoviePlayer.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("intro.mp4", started.intent.getStringExtra("path"));

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertFalse(activity.IsMoviePlaying());
	}

	@Test
	public void keyboardTogglesAndExitFinishes() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both keyboard helpers are static and act on the activity's input method manager.
		JetNativeActivity.ShowKeyboard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		JetNativeActivity.HideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());

		activity.Exit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenMayTurnOffWhenTheManifestAllowsIt() {
		// The meta-data flag must be set before a second activity is built, since the screen flag
		// is decided while the activity is created; StartTest shows the flag is set by default.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData
				.putBoolean("AllowScreenOff", true);
		JetNativeActivity other = Robolectric.buildActivity(JetNativeActivity.class).setup().get();
		assertEquals(0, other.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void otherActivityResultsGoToEventReceivers() {
		final List<ActivityResultParameterContainer> received = new ArrayList<ActivityResultParameterContainer>();
		EventExchange.getInstance().Register(EventExchange.EVENT_ID_ACTIVITY_RESULT, new IEventReceiver() {
			public void ReceiveEvent(Integer eventId, EventParameterContainer params) {
				received.add((ActivityResultParameterContainer) params);
			}
		});
		Intent request = new Intent("pick");
		// Request code 7 belongs to neither the movie (42) nor the camera (43), so the activity
		// must pass the result to EventExchange receivers as an ActivityResultParameterContainer
		// holding the code, result and intent.
		activity.startActivityForResult(request, 7);
		Intent data = new Intent("picked");
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);

		assertEquals(1, received.size());
		assertEquals(7, received.get(0).getRequestCode());
		assertEquals(Activity.RESULT_OK, received.get(0).getResultCode());
		assertEquals("picked", received.get(0).getIntent().getAction());
	}

	@Test
	public void refusedLicenceShowsTheFatalDialogWhoseOkExits() {
		// The licence client answers every check as invalid, posting that answer to the main
		// looper, so idling is needed for it to arrive. The first refusal only marks the licence
		// as checked and invalid and shows no dialog; the second shows the fatal dialog, and its
		// OK button finishes the activity.
		Zirconia.getInstance().CheckLicense();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Zirconia.getInstance().IsLicenseChecked());
		assertFalse(Zirconia.getInstance().IsLicenseValid());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Zirconia.getInstance().CheckLicense();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineLicenceCheckSendsNothing() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, CheckLicense must not ask at all, so the licence stays unchecked
		// even after the looper is idled.
		shadowOf(cm).setActiveNetworkInfo(null);
		Zirconia.getInstance().CheckLicense();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Zirconia.getInstance().IsLicenseChecked());
	}
}

/*
 * Robolectric tests that drive MainActivity and AdActivity through their views, popup menu,
 * dialogs and the intents they start, then check toasts, panels, finishing state and the web
 * view's loaded URL. The @Before method builds a fresh activity and clears what it launched, so
 * nextStarted sees only intents a test itself triggers. The helpers build on each other: menu
 * opens the popup and fires one item, scanResult clicks scan, takes the scanner intent from the
 * queue and feeds back a UPC_A result, and lookupUrl reads the last page the activity's web view
 * loaded. Several tests depend on call order, because the first scan result or the first item5
 * starts AdActivity and later ones do not.
 */
package com.calsavan.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The order must match the activity's request exactly, since assertArrayEquals compares
	 * element by element.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Expected prefix of lookup pages; the scanned code, with spaces removed, is appended to it.
	 */
	private static final String UPC = "http://www.upcitemdb.com/upc/";
	private MainActivity activity;

	@Before
	public void launch() {
		// setup() runs the full create-start-resume sequence, so the permission request and
		// initial layout have already happened.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards anything launched during setup so the queue starts empty for each test.
		shadowOf(activity).clearNextStartedActivities();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent nextStarted() {
		// Pops the intent from the queue, so a second call returns the next one or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void menu(int item) {
		click(R.id.btnmenu);
		// Relies on the click above having just shown the popup, since it takes the latest one.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	private void scanResult(String content) {
		click(R.id.scan_button);
		Intent result = new Intent().putExtra(Intents.Scan.RESULT, content).putExtra(Intents.Scan.RESULT_FORMAT, "UPC_A");
		// Consumes the scanner intent that the click queued, so each call needs its own click.
		shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, result);
	}

	private String lookupUrl() {
		return shadowOf(activity.web).getLastLoadedUrl();
	}

	@Test
	public void launchShowsMainPanelAsksPermissionsAndShowsPrivacyText() throws Exception {
		assertTrue(activity.findViewById(R.id.rlmain).isShown());
		assertFalse(activity.findViewById(R.id.rlabout).isShown());
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The about panel must show the privacy asset's bytes decoded with the default charset.
		byte[] privacy = activity.getAssets().open("privacy.txt").readAllBytes();
		assertEquals(new String(privacy), text(R.id.abouttxt));

		// Only CAMERA is granted here, and a new activity then requests nothing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(granted).getLastRequestedPermission());
	}

	@Test
	public void deniedPermissionClosesAppGrantedDoesNothing() {
		// A single grant entry decides the outcome: granted leaves the activity running, while
		// denied toasts and finishes it.
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(activity.isFinishing());
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Please enable permissions in settings to continue.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanStartsScannerAndHintsOnlyTheFirstTime() {
		click(R.id.scan_button);
		// The leading space is part of the expected text.
		assertEquals(" Go To Menu For Full Product Info", ShadowToast.getTextOfLatestToast());
		Intent scan = nextStarted();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// No FORMATS extra means the scanner is not limited to particular barcode types.
		assertFalse(scan.hasExtra(Intents.Scan.FORMATS));
		assertEquals("Scan Code", scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
		assertEquals(0, scan.getIntExtra(Intents.Scan.CAMERA_ID, -1));
		assertTrue(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, false));
		click(R.id.scan_button);
		// The count stays at 1, so the hint toast appears only on the first scan click.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void firstScanResultOpensAdLaterOnesTheLookup() {
		scanResult("012345678905");
		assertEquals("FORMAT: UPC_A", text(R.id.scan_format));
		assertEquals("CONTENT: 012345678905", text(R.id.scan_content));
		// The first result both fills the labels and starts AdActivity; the second starts nothing
		// and loads the lookup directly.
		assertEquals(AdActivity.class.getName(), nextStarted().getComponent().getClassName());
		scanResult("012345678905");
		assertNull(nextStarted());
		assertEquals(UPC + "012345678905", lookupUrl());
	}

	@Test
	public void scanWithoutDataToasts() {
		click(R.id.scan_button);
		shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		assertEquals("No scan data received", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void lookupOpensUpcPageForCodesAndUrlsAsTheyAre() {
		// The first scan is spent on the ad, so the second produces the lookup. Later cases show
		// spaces dropped, "httpbin" treated as a code despite its prefix, and a full https URL
		// loaded unchanged.
		scanResult("12345");
		scanResult("12345");
		assertEquals(UPC + "12345", lookupUrl());
		scanResult("Hello World");
		assertEquals(UPC + "HelloWorld", lookupUrl());
		scanResult("httpbin");
		assertEquals(UPC + "httpbin", lookupUrl());
		scanResult("https://example.com/item?id=7");
		assertEquals("https://example.com/item?id=7", lookupUrl());
	}

	@Test
	public void lookupDialogGoesBackForwardAndDone() {
		// The handler is called directly with a null view.
		activity.Dial_Code_Lookup(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Full Scan Code Info", shadowOf(dialog).getTitle());
		// History is pushed through the shadow, so back should land on entry 1 and forward on
		// entry 2.
		shadowOf(activity.web).pushEntryToHistory(UPC + "1");
		shadowOf(activity.web).pushEntryToHistory(UPC + "2");
		// The dialog's custom view holds a button row whose children are back, then forward.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		buttons.getChildAt(0).performClick();
		assertEquals(UPC + "1", activity.web.getOriginalUrl());
		buttons.getChildAt(1).performClick();
		assertEquals(UPC + "2", activity.web.getOriginalUrl());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the queued dismissal run before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void menuOpensPanelsHintsFlashOpensInfoAndQuits() {
		View main = activity.findViewById(R.id.rlmain);
		menu(R.id.item1);
		assertTrue(activity.findViewById(R.id.rlabout).isShown());
		assertFalse(main.isShown());
		click(R.id.btnaboutreturn);
		assertTrue(main.isShown());
		assertFalse(activity.findViewById(R.id.rlabout).isShown());

		menu(R.id.item2);
		assertTrue(activity.findViewById(R.id.rltools).isShown());
		click(R.id.btntoolsreturn);
		assertTrue(main.isShown());
		assertFalse(activity.findViewById(R.id.rltools).isShown());

		menu(R.id.item4);
		assertEquals("Use Volume Controls To Toggle Flash When Scanning", ShadowToast.getTextOfLatestToast());

		menu(R.id.item5);
		assertEquals(AdActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A second item5 starts no activity and shows a dialog instead.
		menu(R.id.item5);
		assertNull(nextStarted());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		menu(R.id.item6);
		assertTrue(activity.isFinishing());
	}

	/** Plays the device's media store, which turns a file:// camera output into a content Uri below target 30. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Returned for every call, and the camera intent must carry this exact Uri.
		 */
		static final Uri PICTURE = Uri.parse("content://media/external/images/media/1");
		/**
		 * Static, so it holds the path from the most recent call across tests.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Records the file path the activity asks to have scanned, then answers with the fixed
			// picture Uri.
			scanned = path;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, PICTURE);
			return out;
		}

		/**
		 * The remaining provider methods are inert, since only call() is exercised.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void takePictureAsksCameraForPngInPicturesAndToastsResult() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		menu(R.id.item2);
		click(R.id.btnpicture);
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(MediaProvider.PICTURE, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The path must name a .png directly inside a Pictures directory; the failure message
		// shows the actual path.
		assertTrue(MediaProvider.scanned, MediaProvider.scanned.matches(".*/Pictures/[^/]+\\.png"));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("Picture Taken", ShadowToast.getTextOfLatestToast());
		// The camera result must not be handled as a scan result.
		assertFalse(ShadowToast.showedToast("No scan data received"));
	}

	@Test
	public void removeControlsHidesButtons() {
		menu(R.id.item2);
		click(R.id.btnremove);
		for (int id : new int[] {R.id.btnmenu, R.id.scan_button, R.id.scan_format, R.id.scan_content}) {
			// Either INVISIBLE or GONE passes, because only VISIBLE is ruled out.
			assertNotEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void adActivityTimesOutOpensLookupOnceAndCloses() {
		scanResult("12345");
		// Builds AdActivity from the exact intent MainActivity started, carrying the scanned code.
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, nextStarted()).setup().get();
		// At 9 s the timeout toast has shown and the lookup has loaded, but the activity is still
		// open. Another 2.5 s, 11.5 s in all, finishes it.
		ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);
		assertTrue(ShadowToast.showedToast("Ad Timeout!"));
		assertEquals(UPC + "12345", lookupUrl());
		assertFalse(ad.isFinishing());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertTrue(ad.isFinishing());
		// Exactly one dialog is shown across the whole ad timeout sequence.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		// Built without an intent, and its exit button alone finishes it.
		AdActivity exit = Robolectric.buildActivity(AdActivity.class).setup().get();
		exit.findViewById(R.id.btnexit).performClick();
		assertTrue(exit.isFinishing());
	}
}

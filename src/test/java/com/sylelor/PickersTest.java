/*
 * Robolectric tests that drive GSPickers through the started GameActivity and check what reaches
 * the recorded engine calls. They cover the date picker's chosen date as epoch seconds, a country
 * menu choice with its dialing code, and a profile photo that is scaled, uploaded to a local
 * server and reported in an alert. Each test begins with a fresh activity and a cleared engine
 * call log.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zentefen.texas.GameActivity;

import host.Engine;
import host.GameHost;
import host.HttpStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The engine's pickers: date, country code and the profile photo with its upload. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	private GameActivity activity;

	@Before
	public void setUp() {
		activity = GameHost.startFromLauncher();
		// Drops the engine calls made during start-up, so waitFor sees only this test's calls.
		Engine.clear();
	}

	/**
	 * Builds the context menu the way the system would, through the activity's
	 * onCreateContextMenu, so it holds whatever picker GSPickers is showing.
	 */
	private Menu openMenu() {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, GSGameInstance.getSharedInstance().getGLSurfaceView(), null);
		return menu;
	}

	@Test
	public void datePickerOpensOnTheDateAndReportsTheChosenOne() throws Exception {
		Calendar start = Calendar.getInstance();
		start.set(1990, Calendar.MAY, 17);
		// Passes epoch seconds as a string; the dialog must open on 17 May 1990.
		GSPickers.showDatePicker(Long.toString(start.getTimeInMillis() / 1000));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1990, dialog.getDatePicker().getYear());
		assertEquals(17, dialog.getDatePicker().getDayOfMonth());
		// Fires the date-set listener directly with 4 March 2001 (Calendar months count from 0),
		// as a user's choice would.
		shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(), 2001, Calendar.MARCH, 4);
		Engine.Call call = Engine.waitFor("GSPickers.datePickerChange", 2000);
		Calendar chosen = Calendar.getInstance();
		// The engine receives seconds, so the value is multiplied by 1000 before the date is read
		// back in the default time zone.
		chosen.setTimeInMillis(Long.parseLong((String) call.args[0]) * 1000);
		assertEquals(2001, chosen.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, chosen.get(Calendar.MONTH));
		assertEquals(4, chosen.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void countryMenuTitlesCarryTheDialingCodeAndAChoiceReachesTheEngine() throws Exception {
		GSPickers.showCountryPicker();
		// Runs the queued main-thread tasks before the menu is built.
		GameHost.idle();
		Menu menu = openMenu();
		MenuItem taiwan = null;
		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getItem(i).getTitle().toString().equals("Taiwan(+886)"))
				taiwan = menu.getItem(i);
		}
		// A true return means GSPickers took the item.
		assertTrue(activity.onContextItemSelected(taiwan));
		Engine.waitFor("GSPickers.countryChange(Taiwan(+886))", 2000);
	}

	private HttpStandIn uploads(int status) throws Exception {
		// Answers every request with the given status and the body "done".
		HttpStandIn server = new HttpStandIn(0, r -> new Object[] { status, "done" });
		GSPickers.setCustomUploadURL(server.url() + "/personalpage/upload_pic.php?PSKEY=%s&rand=%d");
		return server;
	}

	private String alertAfterUpload() throws Exception {
		// Polls every 100 ms, at most 50 times (about 5 s), until an alert appears that is not the
		// progress dialog; ProgressDialog is itself an AlertDialog, so it must be skipped.
		for (int i = 0; i < 50 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); ++i) {
			Thread.sleep(100);
			GameHost.idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void galleryPhotoIsScaledUploadedAndHandedToTheEngine() throws Exception {
		GSPickers.showPhotoPicker();
		Menu menu = openMenu();
		// The first item is disabled; the second is the gallery choice.
		assertFalse(menu.getItem(0).isEnabled());
		assertEquals("從手機相片圖庫中選取", menu.getItem(1).getTitle().toString());
		activity.onContextItemSelected(menu.getItem(1));
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		File photo = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 600 × 400 PNG in the cache directory is used as the picked photo.
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (HttpStandIn server = uploads(200)) {
			shadowOf(activity).callOnActivityResult(GSPickers.ACTIVITY_PHOTO_ALBUM_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
			assertEquals("修改成功", alertAfterUpload());
			HttpStandIn.Request upload = server.waitFor("/personalpage/upload_pic.php?PSKEY=&rand=", 2000);
			assertTrue(upload.bodyText().contains("filename=\"iPhoneProfile.jpg\""));
			byte[] jpeg = (byte[]) Engine.waitFor("GSPickers.setPlayerPhotoImageData", 2000).args[0];
			Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// The 600 × 400 photo reaches the engine as a 256 × 256 JPEG.
			assertEquals(256, sent.getWidth());
			assertEquals(256, sent.getHeight());
		}
	}

	@Test
	public void cameraPhotoFailedUploadShowsTheFailureAndACancelledPickDoesNothing() throws Exception {
		try (HttpStandIn server = uploads(500)) {
			// A cancelled camera result must send no request at all.
			shadowOf(activity).callOnActivityResult(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, Activity.RESULT_CANCELED, new Intent());
			GameHost.idle();
			assertTrue(server.requests().isEmpty());

			// The camera returns its bitmap in the "data" extra.
			Intent data = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			shadowOf(activity).callOnActivityResult(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, Activity.RESULT_OK, data);
			// The server answers 500, so the failure message is shown, exactly one request is
			// made, and the engine gets no photo.
			assertEquals("修改失敗，請稍候再試", alertAfterUpload());
			assertEquals(1, server.requests().size());
			assertFalse(Engine.has("setPlayerPhotoImageData"));
		}
	}
}

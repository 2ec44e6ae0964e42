/*
 * Drives Audio542902's track context menu under Robolectric to check that the ringtone,
 * notification and alarm entries copy the track, register it in the media store and make it the
 * system default, and that SetRingtoneService reports each outcome. Every test starts from launch.
 * It mounts external storage, waits for the playlist to fill the recycler and records each
 * RINGTONE_SET or ERROR local broadcast in answers, so tests count answers to know how many
 * requests the service has settled. The permission test walks the write-settings confirmation, the
 * Settings screen and the storage request in that order, and assertNothingPending proves that a
 * cancelled or declined path leaves no action to resume.
 */
package com.quavebex.bagai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification sound or alarm through the track context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The receiver registered in launch listens for both actions, so a test sees failures as well
	 * as successes.
	 */
	private static final String SET = "com.quavebex.bagai.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.quavebex.bagai.SetRingtoneService.ERROR";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Audio542902 activity;
	/**
	 * Actions received, in arrival order; tests wait until its size equals the number of requests
	 * made so far.
	 */
	private final List<String> answers = new ArrayList<>();

	@Before public void launch() {
		// Storage is mounted before launch; refusalsShowTheirToastAndStartNothing later switches
		// it to removed for one case only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Host.<Audio542902>launch(null).get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The menu acts on playlist items by adapter position, so tests wait for at least one
		// bound item before selecting position 0.
		Host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	@Test public void eachTypeCopiesTheAssetRegistersItAndMakesItTheDefault() throws Exception {
		allowWriteSettings(true);
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		// The asset's length is read once so each copied file can be checked against it.
		long length = activity.getAssets().openFd("tone_a.ogg").getLength();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		// Groups 1 to 3 are the ringtone, notification and alarm entries, in the same order as
		// types, dirs and flags, so index i picks one entry of all four arrays. For example, with
		// i = 1 the test waits for two answers, then reads the default notification row and
		// expects its file in the Notifications directory, the asset's byte length,
		// IS_NOTIFICATION "1" and the other two flags "0".
		for (int i = 0; i < 3; i++) {
			select(i + 1, 0);
			int count = i + 1;
			Host.until(() -> answers.size() == count);
			assertEquals(SET, answers.get(i));
			try (Cursor row = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]), null, null, null, null)) {
				assertTrue(row.moveToFirst());
				File file = new File(text(row, MediaStore.MediaColumns.DATA));
				assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
				assertEquals(length, file.length());
				assertEquals("Morning Tone", text(row, MediaStore.MediaColumns.TITLE));
				assertEquals("audio/ogg", text(row, MediaStore.MediaColumns.MIME_TYPE));
				for (int j = 0; j < 3; j++) {
					// The flag's column name is the assertion message, so a failure names which of
					// the three flags was wrong.
					assertEquals(flags[j], i == j ? "1" : "0", text(row, flags[j]));
				}
			}
		}
	}

	@Test public void writeSettingsGoesThroughSettingsThenTheStorageStep() {
		allowWriteSettings(false);
		// Coming back without the permission clears the pending action.
		select(2, 0);
		confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		// The Settings screen must be opened for this app's package with request code 50, the code
		// that assertNothingPending later replays.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.quavebex.bagai", settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNothingPending();

		// Declining the confirmation clears it too.
		allowWriteSettings(false);
		select(2, 0);
		confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
		assertNothingPending();

		// Coming back with it goes on to ask for storage, then sets the sound.
		allowWriteSettings(false);
		select(2, 0);
		confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		settings = shadowOf(activity).getNextStartedActivityForResult();
		// The permission is granted before the result arrives, so on return the activity finds it
		// held and moves on to the storage step instead of clearing the action.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.run(0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Storage is asked for with request code 2, and the grant is then delivered by calling
		// onRequestPermissionsResult directly with that same code.
		assertEquals(2, request.requestCode);
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Host.until(() -> answers.contains(SET));

		// Declining the storage rationale clears the pending action.
		shadowOf(activity.getApplication()).denyPermissions(STORAGE);
		// With storage denied and a rationale due, the activity shows the
		// file_save_permission_request dialog before asking, and declining it is the path checked.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(3, 0);
		confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
		assertNothingPending();
	}

	/**
	 * Each refusal must show its toast and start no service: removed storage for a notification, a
	 * live stream for an alarm, and a device with no phone for a ringtone.
	 */
	@Test public void refusalsShowTheirToastAndStartNothing() {
		allowWriteSettings(true);
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		refused(2, 0, activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecyclerView.Adapter<?> adapter = ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		int live = 0;
		// Finds the first live-stream position in the playlist to hand to the alarm entry.
		while (!((AudioListAdapter)adapter).getItem(live).type.isLiveStream()) {
			live++;
		}
		refused(3, live, activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)));
		// A phone type of NONE is expected to refuse the ringtone and name wifi in the toast.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		refused(1, 0, activity.getString(R.string.unable_to_set_ringtone_on_wifi));
	}

	/** The service reads a file track, and answers ERROR for a remote one with no cached copy. */
	@Test public void serviceCopiesAFileAndRefusesAnUncachedRemoteTrack() throws Exception {
		// Three known bytes let the copied file be recognised by its length.
		File track = new File(activity.getCacheDir(), "own.ogg");
		try (FileOutputStream out = new FileOutputStream(track)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// Starts SetRingtoneService directly with TYPE_ALARM, bypassing the menu and its
		// permission steps, so the result is read from the default alarm URI.
		start(new AudioItem(track.getAbsolutePath(), "Own", "", AudioItem.Type.AUDIO));
		Host.until(() -> answers.size() == 1);
		assertEquals(SET, answers.get(0));
		try (Cursor row = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(3, new File(text(row, MediaStore.MediaColumns.DATA)).length());
		}
		start(new AudioItem("http://localhost:1/remote.ogg", "Remote", "", AudioItem.Type.AUDIO));
		Host.until(() -> answers.size() == 2);
		assertEquals(ERROR, answers.get(1));
	}

	private static String text(Cursor row, String column) {
		// getColumnIndexOrThrow makes a missing column fail the test instead of reading index -1.
		return row.getString(row.getColumnIndexOrThrow(column));
	}

	private void start(AudioItem item) {
		activity.startService(new Intent(activity, SetRingtoneService.class)
				.putExtra("com.quavebex.bagai.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.quavebex.bagai.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
	}

	private void refused(int group, int index, String toast) {
		// The return value is not asserted, as only the toast and the absence of a started service
		// matter here.
		activity.onContextItemSelected(item(group, index));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// Every service started so far is checked, not only the latest, so an earlier start of
		// SetRingtoneService also fails the test.
		for (Intent started : shadowOf(activity.getApplication()).getAllStartedServices()) {
			assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
		}
	}

	private void select(int group, int index) {
		// The menu must report the item handled; Host.run(0) is then called before the caller
		// looks at dialogs or answers.
		assertTrue(activity.onContextItemSelected(item(group, index)));
		Host.run(0);
	}

	private static RoboMenuItem item(int group, int index) {
		// The group picks the action and the item id is taken as the playlist position.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	private void confirm(int message, int button) {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The message is compared first, so clicking never lands on some other dialog that happens
		// to be showing.
		assertEquals(activity.getString(message), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		Host.run(0);
	}

	/** A late Settings result with the permission held finds nothing to resume. */
	private void assertNothingPending() {
		// Write settings is granted first, so a still-pending action would now go on and change
		// one of the three snapshots: the latest dialog, the last permission request or the answer
		// count.
		allowWriteSettings(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int answered = answers.size();
		// Replays the Settings result directly on the activity with request code 50 and RESULT_OK.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		Host.run(0);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertEquals(answered, answers.size());
	}

	private void allowWriteSettings(boolean allowed) {
		// Write-settings access is switched through the app-op mode for this uid and package;
		// MODE_ERRORED is the refused state.
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}
}

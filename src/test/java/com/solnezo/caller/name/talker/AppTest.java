/*
 * Robolectric tests that drive the app only from outside: they send phone-state, SMS and boot
 * broadcasts, open the settings and speech screens, and then check which services were started or
 * stopped and what TextToSpeech was given. Each test begins with the test ContactsProvider holding
 * one contact, Alice. ShadowApplication queues started and stopped services and started
 * activities, and each getNext call takes the oldest, so entries must be consumed in the order
 * they were recorded. Broadcasts and posted work run only when the main looper is idled, which
 * every helper that sends one does.
 */
package com.solnezo.caller.name.talker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solnezo.caller.name.talker.preferences.EditPreferences;
import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

import contacts.ContactsProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static final String ALICE = "+15551234";
	// Positions on the settings screen, in the order of res/xml/preferences.xml.
	private static final int SILENT_BOX = 0, VIBRATION_BOX = 1, RINGTONE = 4, RATE = 7, PITCH = 8;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final SharedPreferences prefs = app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private ServiceController<? extends Service> running;

	@Before
	public void contacts() {
		// Registering under the real contacts authority routes the app's contact lookups under
		// that authority to this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentValues alice = new ContentValues();
		alice.put(ContactsContract.PhoneLookup.NUMBER, ALICE);
		alice.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Alice");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, alice);
	}

	/** The start: the launcher opens the settings screen, whose entries open the speech screens. */
	@Test
	public void start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(EditPreferences.class.getName(), launch.getComponent().getClassName());
		EditPreferences settings = openSettings().get();
		clickSetting(settings, RATE);
		// Clicking a row starts the next screen through startActivity, which Robolectric records
		// rather than runs; setup then shows that the recorded intent opens that screen.
		Intent rate = shadowOf(settings).getNextStartedActivity();
		assertEquals(SpeechRate.class.getName(), rate.getComponent().getClassName());
		Robolectric.buildActivity(SpeechRate.class, rate).setup();
		clickSetting(settings, PITCH);
		Intent pitch = shadowOf(settings).getNextStartedActivity();
		assertEquals(SpeechPitch.class.getName(), pitch.getComponent().getClassName());
		Robolectric.buildActivity(SpeechPitch.class, pitch).setup();
	}

	@Test
	public void silentAndVibrateAnnounceOnlyWhenTheBoxTickedInSettingsIsOn() {
		// Each ringer mode is paired with the settings row that allows announcing in it: ringing
		// first stays silent, and after the box is clicked the same call is spoken.
		int[][] modeAndBox = {{AudioManager.RINGER_MODE_SILENT, SILENT_BOX},
				{AudioManager.RINGER_MODE_VIBRATE, VIBRATION_BOX}};
		for (int[] pair : modeAndBox) {
			audio.setRingerMode(pair[0]);
			phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
			assertNull(shadowApp.getNextStartedService());
			clickSetting(openSettings().get(), pair[1]);
			phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
			assertEquals("Alice", spokenBy(CallServices.class));
		}
	}

	@Test
	public void ringtoneChosenInSettingsBecomesTheSystemDefaultOnPauseAndUnchosenSoundsStay() {
		// The alarm sound is set to a different URI beforehand, so the last assertion shows that
		// saving the ringtone leaves it alone.
		String alarm = "content://media/internal/audio/media/2";
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, alarm);
		ActivityController<EditPreferences> controller = openSettings();
		EditPreferences settings = controller.get();
		clickSetting(settings, RINGTONE);
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri chosen = Uri.parse("content://media/internal/audio/media/5");
		// Hands the picker's result to the settings screen, as the system picker would on OK.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		// The chosen sound is expected in Settings.System only after onPause, not as soon as it is
		// picked.
		controller.pause();
		assertEquals(chosen.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(alarm, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	@Test
	public void rateScreenStoresTheClickedRateStopsSpeakingAndShowsItOnALaterVisit() {
		SpeechRate screen = Robolectric.buildActivity(SpeechRate.class).setup().get();
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals(5, list.getAdapter().getCount());
		// Position 3 of the five rates must store 1.5 and show the label "Fast".
		list.performItemClick(null, 3, 3);
		assertEquals(1.5f, prefs.getFloat("rate", 0), 0);
		assertEquals("Fast", label(screen));
		assertBothServicesStopped();
		// A fresh screen must show the stored rate again, so the label comes from preferences, not
		// from the clicked view.
		assertEquals("Fast", label(Robolectric.buildActivity(SpeechRate.class).setup().get()));
	}

	@Test
	public void pitchScreenStoresRisingPitchesThatTextToSpeechAccepts() {
		SpeechPitch screen = Robolectric.buildActivity(SpeechPitch.class).setup().get();
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals(7, list.getAdapter().getCount());
		// Starting from 0, each of the seven pitches must be above the previous one, so the lowest
		// is also positive.
		float previous = 0;
		for (int position = 0; position < 7; position++) {
			list.performItemClick(null, position, position);
			assertTrue(prefs.getFloat("pitch", 0) > previous);
			previous = prefs.getFloat("pitch", 0);
		}
		assertEquals("Very high", label(screen));
		assertBothServicesStopped();
		assertEquals("Very high", label(Robolectric.buildActivity(SpeechPitch.class).setup().get()));
	}

	@Test
	public void rateMenuOpensTheStoreAppOrElseTheWebPage() {
		SpeechRate screen = Robolectric.buildActivity(SpeechRate.class).setup().get();
		shadowOf(screen).clickMenuItem(R.id.action_like);
		assertEquals("market", shadowOf(screen).getNextStartedActivity().getData().getScheme());
		// Until now any intent could start, so the first click used the market: scheme; with
		// checks on, an unresolved intent throws ActivityNotFoundException, and only the web URL
		// is made resolvable, so the second click must fall back to it.
		shadowApp.checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://play.google.com/store/apps/details?id=" + app.getPackageName()));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		shadowOf(screen).clickMenuItem(R.id.action_like);
		assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void ringingSpeaksTheContactsNameAtTheStoredRateAndPitchOrUnknown() {
		// commit() writes synchronously, so the values are stored before the broadcast is sent.
		prefs.edit().putFloat("rate", 1.5f).putFloat("pitch", 0.5f).commit();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
		assertEquals("Alice", spokenBy(CallServices.class));
		// TextToSpeech keeps rate and pitch in its private mParams bundle as whole percentages:
		// 1.5 is stored as 150 and 0.5 as 50.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		assertEquals(150, params.getInt("rate"));
		assertEquals(50, params.getInt("pitch"));
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15559999");
		assertEquals("Unknown", spokenBy(CallServices.class));
	}

	@Test
	public void offhookAndIdleStopSpeakingAndAWaitingCallSpeaksOnlyWithItsBox() {
		// Going offhook while ActivityManager reports CallServices as running must stop it.
		setCallServicesRunning(true);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(CallServices.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		setCallServicesRunning(false);
		// Ringing right after offhook is a waiting call: nothing starts until
		// announceWhenCallReceived is stored as true.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
		assertNull(shadowApp.getNextStartedService());
		prefs.edit().putBoolean("announceWhenCallReceived", true).commit();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
		assertEquals("Alice", spokenBy(CallServices.class));
		setCallServicesRunning(true);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(CallServices.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void smsIsReadWholeWithANotificationWhoseTapStopsIt() throws Exception {
		receiveSms();
		assertEquals(SMSServices.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		// The two PDUs are joined into one message, and the sender's number is shown as the
		// contact's name.
		assertEquals("Alice. Meet me at noon", spokenBy(SMSServices.class));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(111);
		// Firing the notification's PendingIntent records the activity start it carries, which the
		// next line takes.
		shown.contentIntent.send();
		Intent tap = shadowApp.getNextStartedActivity();
		// Creating StopSmsSpeakingServices alone is enough for it to stop the reading.
		Robolectric.buildActivity(StopSmsSpeakingServices.class, tap).create();
		assertEquals(SMSServices.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		running.destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		assertNull(shadowOf(notifications).getNotification(111));
	}

	@Test
	public void answeringACallDuringTheReadingStopsItOnceUnlessItsBoxIsOn() {
		// Two SMSs leave two starts and two stops queued; they are cleared here so the assertions
		// below see only what the call state causes.
		receiveSms();
		receiveSms();
		shadowApp.clearStartedServices();
		shadowApp.getNextStoppedService();
		shadowApp.getNextStoppedService();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow TelephonyManager passes the new call state to registered listeners, so the
		// app's listener runs without a broadcast.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(SMSServices.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertNull(shadowApp.getNextStoppedService());
		prefs.edit().putBoolean("announceWhenCallReceived", true).commit();
		// Back to idle and then offhook again, now with the box on: the reading is started rather
		// than stopped.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(shadowApp.getNextStoppedService());
		assertEquals(SMSServices.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aVolumeChangeStopsBothWhileSpeakingWithItsBoxOn() {
		// Only create() is needed, since onCreate registers the VolumeDetecor that reacts to the
		// change.
		ServiceController<CallServices> service = Robolectric.buildService(CallServices.class).create();
		prefs.edit().putBoolean("volumeUpDown", false).commit();
		changeVolume();
		assertNull(shadowApp.getNextStoppedService());
		prefs.edit().putBoolean("volumeUpDown", true).commit();
		changeVolume();
		assertBothServicesStopped();
		// After onDestroy the observer is unregistered, so a further change stops nothing.
		service.destroy();
		changeVolume();
		assertNull(shadowApp.getNextStoppedService());
	}

	@Test
	public void bootStartsBothServices() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SMSServices.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(CallServices.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	private ActivityController<EditPreferences> openSettings() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<EditPreferences> controller = Robolectric.buildActivity(EditPreferences.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static void clickSetting(EditPreferences settings, int position) {
		settings.getListView().performItemClick(null, position, position);
	}

	private static String label(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textView1)).getText().toString();
	}

	private void phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Broadcasts reach receivers only when the main looper runs, so the state has been handled
		// once this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that was started next, as the system would, and answers what it spoke. */
	private <T extends Service> String spokenBy(Class<T> type) {
		Intent started = shadowApp.getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Builds and creates the service from the very intent that was started, so any extras it
		// carries arrive.
		running = Robolectric.buildService(type, started).create();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Init success is reported by hand, which makes onInit read the stored rate and pitch and
		// speak.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getLastSpokenText();
	}

	private void setCallServicesRunning(boolean running) {
		ArrayList<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, CallServices.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private void assertBothServicesStopped() {
		ArrayList<String> stopped = new ArrayList<>();
		stopped.add(shadowApp.getNextStoppedService().getComponent().getClassName());
		stopped.add(shadowApp.getNextStoppedService().getComponent().getClassName());
		// The two stops may come in either order; sorting by class name puts CallServices before
		// SMSServices, since both share one package.
		Collections.sort(stopped);
		assertEquals(CallServices.class.getName(), stopped.get(0));
		assertEquals(SMSServices.class.getName(), stopped.get(1));
	}

	private void changeVolume() {
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Raising the music volume by one and notifying Settings.System's URI is what reaches the
		// observer CallServices registered.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
		app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An SMS from Alice in two parts, the first ending in a space. */
	private void receiveSms() {
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[]{deliverPdu(ALICE, "Meet me "), deliverPdu(ALICE, "at noon")})
				.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU: no SMSC, an international sender, 7-bit text. */
	private static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.substring(1);
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not octets: 8 for "15551234".
		pdu.write(digits.length());
		pdu.write(0x91);
		// An odd number of digits is padded with F so the digits fill whole octets.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Each octet holds two digits, the second in the high nibble: "15551234" becomes 0x51,
			// 0x55, 0x21, 0x43.
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		// Protocol identifier and data coding scheme 0, the latter selecting the GSM 7-bit default
		// alphabet.
		pdu.write(0x00);
		pdu.write(0x00);
		pdu.writeBytes(new byte[]{0x62, 0x21, 0x51, 0, 0, 0, 0});
		// The user data length counts characters (septets), not octets.
		pdu.write(text.length());
		int septets = 0, bits = 0;
		for (char c : text.toCharArray()) {
			// Characters are packed seven bits each, low bits first, and every full byte is
			// written out: after one character 7 bits wait, after two, 8 are written and 6 wait;
			// "Meet me " has 8 characters, 56 bits, exactly 7 octets.
			septets |= c << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(septets & 0xFF);
				septets >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits become a last, partly filled octet: "at noon" has 49 bits, so 6 full
		// octets and one more holding a single bit.
		if (bits > 0) {
			pdu.write(septets);
		}
		return pdu.toByteArray();
	}
}

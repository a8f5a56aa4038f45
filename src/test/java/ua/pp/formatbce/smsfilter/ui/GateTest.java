/*
 * Walks the permissions gate that stands between a fresh install and MainActivity. Host's setup is
 * told not to make the app default, so launching MainActivity starts PermissionsRequestActivity.
 * That activity shows two steps one at a time: the default-app request, then the permissions
 * request. The app ends the process with System.exit, both once everything is granted and when the
 * user leaves. Host's security manager turns that exit into Exit, which the tests catch to check
 * the status and what was started before it.
 */
package ua.pp.formatbce.smsfilter.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import phone.Phone;
import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the gate opens until the app is the default SMS app and holds its permissions. */
public class GateTest extends Host {

	@Override
	protected boolean isDefaultWithPermissions() {
		// With false here, Host.phone skips making the app default and granting, so the gate is
		// reached.
		return false;
	}

	@Test
	public void makeDefaultThenGrantEntersTheApp() throws Exception {
		// MainActivity hands over at once: the next started activity is the gate.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent gate = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionsRequestActivity.class.getName(), gate.getComponent().getClassName());

		PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsRequestActivity.class, gate).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_default_app).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_permissions).getVisibility());

		activity.findViewById(R.id.btn_make_default).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
		// The user refuses first: the gate stays on its first step.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_default_app).getVisibility());

		// The phone is made default before the OK result arrives, so the role the activity finds
		// matches the user's answer.
		Phone.makeDefault(app);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_default_app).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_permissions).getVisibility());

		activity.findViewById(R.id.btn_permissions).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		Phone.makeDefaultAndGrant(app);
		// The zero-filled array reports every permission as PERMISSION_GRANTED, and the grants are
		// already in place on the phone.
		int[] granted = new int[asked.requestedPermissions.length];
		try {
			// After starting MainActivity the activity exits with status 0, which Host throws as
			// Exit; reaching fail means no exit came.
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
			fail("the process should end after MainActivity is started");
		} catch (Exit exit) {
			assertEquals(0, exit.status);
		}
		// The start of MainActivity was recorded before the exit.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backWithoutPermissionsClosesWithADialog() {
		PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsRequestActivity.class).setup().get();
		// Back on the first step does not finish the activity; it shows a dialog first.
		activity.onBackPressed();
		assertTrue(latestDialog().isShowing());
		assertFalse(activity.isFinishing());
		try {
			// The positive button finishes the activity and then exits, so Exit comes out of tap
			// and the activity is already finishing.
			tap(DialogInterface.BUTTON_POSITIVE);
			fail("the process should end");
		} catch (Exit exit) {
			assertTrue(activity.isFinishing());
		}
	}
}

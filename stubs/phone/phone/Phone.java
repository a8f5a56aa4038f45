// The phone's part for the start and the tests: registers the SMS and contacts stand-ins and the
// radio's SMS service, fills the stores from a plain data file, makes the app the default SMS app
// with its permissions granted, as the user does once on a phone, and runs the main looper.
package phone;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
	public static final String DATA = "stubs/phone/phone-data.txt";

	/**
	 * Registers the phone's stores, makes the phone one that can send SMS and, as a phone does when
	 * the app's process starts, creates the content providers of the app's manifest.
	 */
	public static void install(Application app) throws PackageManager.NameNotFoundException {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setIsSmsCapable(true);
		shadowOf(telephony).setDeviceSmsCapable(true);
		// The radio's SMS service: every question gets the plain default answer (0, false, none).
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType() == int.class ? Integer.valueOf(0) : null));
		ShadowServiceManager.setServiceAvailability("isms", true);
		Robolectric.setupContentProvider(SmsStore.class, Telephony.Sms.CONTENT_URI.getAuthority());
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			app.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
	}

	public static void makeDefault(Application app) {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
	}

	public static void makeDefaultAndGrant(Application app) {
		makeDefault(app);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
				Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Lines of the data file: "contact;name;number,number" or "in;number;minutes ago;read;text" and
	 * "out;number;minutes ago;status;text". Lines starting with # are comments.
	 */
	public static void load(ContentResolver resolver, List<String> lines) {
		for (String line : lines) {
			String[] f = line.split(";", 5);
			if (line.startsWith("#") || f.length < 3) {
				continue;
			}
			if (f[0].equals("contact")) {
				ContactsStore.addContact(resolver, f[1], f[2].split(","));
				continue;
			}
			ContentValues sms = new ContentValues();
			sms.put(Telephony.Sms.ADDRESS, f[1]);
			sms.put(Telephony.Sms.DATE, System.currentTimeMillis() - Long.parseLong(f[2]) * 60000);
			sms.put(f[0].equals("in") ? Telephony.Sms.READ : Telephony.Sms.STATUS, Integer.parseInt(f[3]));
			sms.put(Telephony.Sms.BODY, f[4]);
			resolver.insert(f[0].equals("in") ? Telephony.Sms.Inbox.CONTENT_URI : Telephony.Sms.Sent.CONTENT_URI, sms);
		}
	}

	/**
	 * Runs the main looper until the app's background work has settled: nothing new has reached
	 * the looper for half a second, or ten seconds have passed.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
			if (!looper.isIdle()) {
				looper.idle();
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(10);
		}
	}
}

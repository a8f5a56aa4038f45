// The phone's part for the start and the tests: registers the SMS and contacts stand-ins and the
// radio's SMS service, fills the stores from a plain data file, makes the app the default SMS app
// with its permissions granted, as the user does once on a phone, and runs the main looper until
// the app's background work has ended.
package phone;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
	public static final String DATA = "stubs/phone/phone-data.txt";

	/** The packages whose code, running on a thread, is the app's work. */
	private static final String[] WORK_CODE = {"ua.pp.formatbce.", "rx.", "com.squareup.picasso.", "org.greenrobot.eventbus.", "com.orm.", "android.support."};

	/** Rx's io and computation work runs on these threads, counted, so that settle sees it end. */
	private static final AtomicInteger RX_WORK = new AtomicInteger();
	private static final ExecutorService RX_THREADS = Executors.newCachedThreadPool();
	private static final Scheduler RX = Schedulers.from(work -> {
		RX_WORK.incrementAndGet();
		RX_THREADS.execute(() -> {
			try {
				work.run();
			} finally {
				RX_WORK.decrementAndGet();
			}
		});
	});

	/**
	 * Registers the phone's stores, makes the phone one that can send SMS and, as a phone does when
	 * the app's process starts, creates the content providers of the app's manifest. Rx's io and
	 * computation work goes to the counted pool.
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
		RxJavaHooks.setOnIOScheduler(scheduler -> RX);
		RxJavaHooks.setOnComputationScheduler(scheduler -> RX);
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
	 * Runs the main looper until the app's background work has ended, or ten seconds have passed:
	 * no other thread runs the app's or its libraries' code, the Rx, EventBus and Picasso queues
	 * are empty, and every looper is idle. When all that is left is a delayed message of Picasso's
	 * dispatcher, the clock moves on to it, as time passes on a phone.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			main.idle();
			if (working()) {
				Thread.sleep(5);
				continue;
			}
			long picassoDue = nextPicassoMessage();
			if (picassoDue != Long.MAX_VALUE) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, picassoDue - SystemClock.uptimeMillis())));
			} else if (main.isIdle()) {
				return;
			}
		}
	}

	/**
	 * Looks at the loopers, the queues and each thread. The look is trusted only when no other
	 * thread of the app or its libraries has run meanwhile, so work passed on during it is not lost.
	 */
	private static boolean working() {
		Map<Long, Long> before = cpuTimes();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (!shadowOf(looper).isIdle() && looper != Looper.getMainLooper()) {
				return true;
			}
		}
		Object picasso = field(Picasso.class, null, "singleton");
		if (RX_WORK.get() > 0 || field(field(field(EventBus.getDefault(), "backgroundPoster"), "queue"), "head") != null
				|| picasso != null && !((Map<?, ?>) field(field(picasso, "dispatcher"), "hunterMap")).isEmpty()) {
			return true;
		}
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread() && working(thread.getKey(), thread.getValue())) {
				return true;
			}
		}
		return !before.equals(cpuTimes());
	}

	/** The CPU time each non-daemon thread but this one has used, by thread id. */
	private static Map<Long, Long> cpuTimes() {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		Map<Long, Long> times = new HashMap<>();
		for (ThreadInfo thread : threads.getThreadInfo(threads.getAllThreadIds())) {
			if (thread != null && !thread.isDaemon() && thread.getThreadId() != Thread.currentThread().getId()) {
				times.put(thread.getThreadId(), threads.getThreadCpuTime(thread.getThreadId()));
			}
		}
		return times;
	}

	/**
	 * Whether the thread runs the app's or its libraries' code, or is about to, rather than wait
	 * for work. A thread that has been started but runs no code yet has no frames.
	 */
	private static boolean working(Thread thread, StackTraceElement[] frames) {
		boolean waits = thread.getState() == Thread.State.WAITING || thread.getState() == Thread.State.TIMED_WAITING;
		for (StackTraceElement frame : frames) {
			String at = frame.getClassName() + "." + frame.getMethodName();
			if (at.startsWith("java.util.concurrent.ThreadPoolExecutor.getTask") || at.startsWith("java.util.TimerThread.mainLoop")
					|| at.startsWith("android.os.MessageQueue.") && at.endsWith("next") || at.startsWith("java.lang.ref.ReferenceQueue.remove")
					|| at.startsWith("org.greenrobot.eventbus.PendingPostQueue.poll")) {
				return !waits;
			}
			for (String code : WORK_CODE) {
				if (at.startsWith(code)) {
					return true;
				}
			}
		}
		return frames.length == 0 && !thread.isDaemon();
	}

	/** When Picasso's dispatcher is next due (it gathers finished images for 200 ms), or never. */
	private static long nextPicassoMessage() {
		Object picasso = field(Picasso.class, null, "singleton");
		if (picasso != null) {
			Handler dispatcher = (Handler) field(field(picasso, "dispatcher"), "handler");
			MessageQueue queue = dispatcher.getLooper().getQueue();
			synchronized (queue) {
				for (Message message = (Message) field(queue, "mMessages"); message != null; message = (Message) field(message, "next")) {
					if (message.getTarget() == dispatcher) {
						return message.getWhen();
					}
				}
			}
		}
		return Long.MAX_VALUE;
	}

	private static Object field(Object owner, String name) {
		return field(owner.getClass(), owner, name);
	}

	/** Reads a library's private field: the queues whose work settle waits for. */
	private static Object field(Class<?> type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

package ua.pp.formatbce.smsfilter;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import phone.Phone;

import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;

/**
 * Plays the phone for each test: a fresh process, the SMS and contacts stores filled with a few
 * threads, the app made default with its permissions, and the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class Host {
	public static final String ANNA = "+380501112233";
	public static final String BOHDAN = "+380672223344";
	public static final String STRANGER = "+380977654321";

	protected static final List<String> PHONE = Arrays.asList(
			"contact;Anna Koval;" + ANNA,
			"contact;Bohdan Shevchenko;" + BOHDAN,
			"in;" + ANNA + ";300;1;Are we still meeting tomorrow?",
			"out;" + ANNA + ";290;0;Yes, at ten.",
			"in;" + ANNA + ";20;0;Great, see you!",
			"in;" + STRANGER + ";60;0;Your parcel is at the post office",
			"in;" + BOHDAN + ";2900;1;Thanks for the wishes");

	/** Thrown instead of ending the process; the code the app exited with is kept. */
	public static class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	protected App app;
	protected ActivityController<MainActivity> launched;

	@Before
	public void phone() throws Exception {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		app = (App) RuntimeEnvironment.getApplication();
		Phone.install(app);
		Phone.load(app.getContentResolver(), phoneData());
		if (isDefaultWithPermissions()) {
			Phone.makeDefaultAndGrant(app);
		}
	}

	protected List<String> phoneData() {
		return PHONE;
	}

	protected boolean isDefaultWithPermissions() {
		return true;
	}

	/** The next test starts as a fresh process would: the app's singletons are dropped. */
	@After
	public void endProcess() throws Exception {
		Phone.settle();
		System.setSecurityManager(null);
		EventBus bus = EventBus.getDefault();
		bus.removeAllStickyEvents();
		for (String name : new String[]{"subscriptionsByEventType", "typesBySubscriber"}) {
			Field field = EventBus.class.getDeclaredField(name);
			field.setAccessible(true);
			((Map<?, ?>) field.get(bus)).clear();
		}
		for (Class<?> singleton : new Class<?>[]{RulesManager.class, ThemeManager.class}) {
			Field field = singleton.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		ContactDataCollector.clear();
		// The support library keeps each service's work queue, tied to this process's JobScheduler.
		Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		queues.setAccessible(true);
		((Map<?, ?>) queues.get(null)).clear();
	}

	protected MainActivity launch() throws InterruptedException {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Launches MainActivity and closes the dialogs that a start shows (what's new, donation). */
	protected MainActivity launch(Intent intent) throws InterruptedException {
		MainActivity activity = start(intent);
		dismissDialogs();
		return activity;
	}

	protected MainActivity start(Intent intent) throws InterruptedException {
		launched = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
		settle();
		return launched.get();
	}

	protected static void settle() throws InterruptedException {
		Phone.settle();
	}

	protected static void dismissDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
	}

	/** The drawer entry's counter, or null when the entry is hidden. */
	protected static String counter(MainActivity activity, int item) {
		NavigationView nav = activity.findViewById(R.id.nav_view);
		if (!nav.getMenu().findItem(item).isVisible()) {
			return null;
		}
		return ((TextView) nav.getMenu().findItem(item).getActionView()).getText().toString();
	}

	protected static Fragment current(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	/** Each row of the screen's list, its visible texts joined with " | ". */
	protected static List<String> rows(MainActivity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler_view);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
		}
		return rows;
	}

	protected static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	/** How many rows of the phone's store at uri match the selection. */
	protected int count(Uri uri, String selection) {
		try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
			return cursor.getCount();
		}
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks the item of the latest dialog's list that shows the label. */
	protected static void choose(String label) {
		ListView list = ((AlertDialog) latestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list), new ArrayList<>()).contains(label)) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(label + " is not offered");
	}

	/**
	 * The user types part of a name into the field and picks its first suggestion; how many were
	 * offered is returned.
	 */
	protected static int pickSuggestion(AutoCompleteTextView field, String typed) throws InterruptedException {
		field.setText(typed);
		settle();
		ListView suggestions = new ListView(field.getContext());
		suggestions.setAdapter(field.getAdapter());
		int offered = suggestions.getCount();
		field.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
		return offered;
	}

	/** Taps a button of the latest dialog; its listener runs when the main looper does. */
	protected static void tap(int button) {
		Dialog dialog = latestDialog();
		View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Hosts one content fragment at a time in `content_main`, together with a navigation drawer, a
 * toolbar and a floating action button. The toolbar, button and drawer follow whichever marker
 * interfaces the current fragment implements. Incoming intents from `onCreate` and `onNewIntent`
 * go through `handleIntent`. It either acts at once (send a reply, add a block rule) and possibly
 * finishes, or stores a fragment in `mFragmentTo`, which `onResume` then shows. `navigateTo` swaps
 * fragments, and `manageNewFragment` rewires the button, the EventBus registration, the titles,
 * the colours and the drawer selection. The activity stays on EventBus from `onCreate` to
 * `onDestroy` to update drawer badges, report deliveries and navigate on request. It also backs up
 * and restores the database file behind a storage permission, and shows a periodic donation
 * prompt.
 */
package ua.pp.formatbce.smsfilter.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Objects;
import com.google.common.io.Files;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orm.util.ManifestHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action1;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.core.eventbus.EventCountersUpdated;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageDelivered;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNavigateTo;
import ua.pp.formatbce.smsfilter.core.filters.ContactValidator;
import ua.pp.formatbce.smsfilter.core.filters.NumbersValidator;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.db.BlockedInfo;
import ua.pp.formatbce.smsfilter.ui.fragments.MyDonationsFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.PrefsFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.RulesFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.StatisticsFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.ThreadFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.ThreadsListFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IActionBarColorProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ICloseBlocker;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IEventBusReceiver;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IFabHolder;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IMenuProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IOnBackPress;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IOnRemoveListener;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IRoot;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ISubtitleProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ITitleProvider;
import ua.pp.formatbce.smsfilter.ui.misc.TypefaceSpan;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.Utils;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

/**
 * Listens to its own drawer; `onNavigationItemSelected` maps each drawer id to a fragment or, for
 * the info entry, to a dialog.
 */
public class MainActivity extends AppCompatActivity
				  implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Request codes tell results apart in `onActivityResult` and `onRequestPermissionsResult`; the
	 * two storage codes route a granted permission back to `backupData` or `restoreData`.
	 */
	private static final int REQUEST_ADD_CONTACT = 62;
	private static final int REQUEST_GET_RULES_BACKUP_FILE = 64;
	private static final int STORAGE_PERMISSIONS_REQUEST_SAVE = 65;
	private static final int STORAGE_PERMISSIONS_REQUEST_RESTORE = 66;
	/**
	 * Backups are written with this extension, and `tryRestoreData` rejects any file whose
	 * lower-cased extension differs from it.
	 */
	@SuppressWarnings("HardCodedStringLiteral")
	private static final String BACKUP_EXTENSION = "cbb";
	/**
	 * Folder at the root of external storage, computed once when the class is loaded;
	 * `tryBackupData` creates it if absent.
	 */
	@SuppressWarnings("HardCodedStringLiteral")
	private static final String DEFAULT_BACKUP_LOCATION =
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "CleverBox_backup";

	/**
	 * Intent extra key for the phone number; `onMessageEvent(EventMessageDelivered)` also reads a
	 * `ThreadFragment`'s `Contact` argument under this key.
	 */
	public static final String PARAM_CONTACT = "param_contact";
	/**
	 * Extra holding a `PendingIntent`; its creator package is compared with this app's package
	 * before a voice reply is sent directly.
	 */
	public static final String PARAM_TOKEN = "param_token";
	public static final String PARAM_BLOCKED = "is_blocked";

	/**
	 * Custom actions handled by `handleIntent`; of these, only `ACTION_OPEN_MESSAGE` passes the
	 * filter in `onNewIntent`.
	 */
	public static final String ACTION_OPEN_MESSAGE = "open_message";
	public static final String ACTION_BLOCK_CONTACT = "block_contact";
	public static final String ACTION_BLOCK_NUMBER = "block_number";

	/**
	 * Number of stored `BlockedInfo` rows at or above which statistics is enabled and the donation
	 * prompt may appear.
	 */
	private static final int MIN_BLOCKED_MESSAGES = 50;
	/**
	 * Thirty days in milliseconds, 2,592,000,000.
	 */
	private static final long DONATION_DIALOG_TIMEOUT = TimeUnit.DAYS.toMillis(30);
	/**
	 * Preference key holding when the donation prompt was last shown; `Long.MAX_VALUE` stored here
	 * disables the prompt, as traced in `onCreate`.
	 */
	private static final String LAST_TIME_DONATION_DIALOG_SHOWN = "last_donation_dialog_time";

	private Toolbar mToolbar;
	private FloatingActionButton mFab;
	private ActionBarDrawerToggle mToggle;
	private NavigationView mNavigationView;
	/**
	 * Fragment chosen by `handleIntent` and shown on the next `onResume`; null either means none
	 * pending or that the root list is already on screen.
	 */
	private Fragment mFragmentTo;
	/**
	 * Time of the last back press on a root screen, used for the two-press exit within two
	 * seconds.
	 */
	private long mLastTimeBackWasPressed;

	/**
	 * Guards the check-then-register of fragments on EventBus in `onResume` and
	 * `manageNewFragment`, so `isRegistered` and `register` cannot interleave.
	 */
	private final Object eventBusLock = new Object();

	@SuppressWarnings("HardCodedStringLiteral")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.logEvent("launch", null);

		// The theme must be chosen before `setContentView`, otherwise the views inflate with the
		// manifest theme rather than the light or dark one picked here.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isDarkTheme = prefs.getBoolean("dark_theme", false);
		int theme = isDarkTheme ? ThemeManager.THEME_DARK : ThemeManager.THEME_DEFAULT;

		ThemeManager.get().setTheme(theme);
		setTheme(isDarkTheme ? R.style.AppTheme_NoActionBar_Dark : R.style.AppTheme_NoActionBar);

		setContentView(R.layout.activity_main);

		Fabric.with(this, new Crashlytics());
		// Records the current number of blocked messages as a custom crash-report key, right after
		// Crashlytics is initialised.
		Crashlytics.setLong("MESSAGES_BLOCKED", BlockedInfo.count(BlockedInfo.class));

		// The activity's own subscriptions live until `onDestroy` unregisters them.
		EventBus.getDefault().register(this);
		// True when more than 30 days have passed since the stored time. A stored 0 (never shown)
		// gives `now - 0`, which is far above the timeout. A stored `Long.MAX_VALUE` makes the
		// difference negative, so the prompt stays off.
		canShowDonateDialog = System.currentTimeMillis() -
				PreferenceManager.getDefaultSharedPreferences(this)
						.getLong(LAST_TIME_DONATION_DIALOG_SHOWN, 0) > DONATION_DIALOG_TIMEOUT;

		// `ThemeManager` returns a colour resource id, which is resolved here to an actual colour
		// and shared by the content area and the drawer.
		int primaryColor = ContextCompat.getColor(this,
												  ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND));
		findViewById(R.id.content_main).setBackgroundColor(primaryColor);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		mFab = (FloatingActionButton) findViewById(R.id.fab);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mToggle = new ActionBarDrawerToggle(this, drawer, mToolbar,
											R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(mToggle);
		mToggle.syncState();

		mNavigationView = (NavigationView) findViewById(R.id.nav_view);
		int drawerTextColor = ThemeManager.get().getColor(ThemeManager.COLOR_DRAWER_TEXT);
		// The overload taking a theme exists only from API 23, so older devices use the theme-less
		// call.
		ColorStateList csl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							 ? getResources().getColorStateList(drawerTextColor, getTheme())
							 : getResources().getColorStateList(drawerTextColor);

		// The drawer's first child is the scrolling menu list; the null check covers a layout
		// where it is absent.
		NavigationMenuView navigationMenuView = (NavigationMenuView) mNavigationView.getChildAt(0);
		if (navigationMenuView != null) {
			navigationMenuView.setVerticalScrollBarEnabled(false);
		}
		mNavigationView.setBackgroundColor(primaryColor);
		mNavigationView.setItemTextColor(csl);
		mNavigationView.setItemIconTintList(csl);
		mNavigationView.getHeaderView(0).setBackgroundResource(
																ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_NAV_HEADER));
		mNavigationView.setNavigationItemSelectedListener(this);
		// Highlights the main entry at start; `manageNewFragment` later moves the highlight for
		// fragments that implement `IDrawerIdProvider`.
		mNavigationView.setCheckedItem(R.id.menu_main);

		((App) getApplicationContext()).initData();

		// Passes false so that actions which complete without a screen finish this activity, since
		// it was started only for them.
		handleIntent(getIntent(), false);
	}

	@Override
	protected void onPause() {
		// Stops EventBus delivery to the visible fragment while paused; `onResume` registers it
		// again.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_main);
		if (f instanceof IEventBusReceiver) {
			if (EventBus.getDefault().isRegistered(f)) {
				EventBus.getDefault().unregister(f);
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pending fragment is shown now, and `navigateTo` registers it through
		// `manageNewFragment`; otherwise the fragment already on screen is re-registered after
		// `onPause` removed it.
		if (mFragmentTo != null) {
			navigateTo(mFragmentTo, false);
			mFragmentTo = null;
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_main);
			synchronized (eventBusLock) {
				if (f instanceof IEventBusReceiver &&
						!EventBus.getDefault().isRegistered(f)) {
					EventBus.getDefault().register(f);
				}
			}
		}
		// Runs on every resume but shows the dialog at most once per stored version.
		handleNewVersion();
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private void handleNewVersion() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A fresh install reads 0, so the what's-new dialog appears once. Writing 37 stops it
		// until the number checked here is raised above the stored value.
		int prefsVersion = prefs.getInt(PREFS_VERSION, 0);

		// update if prefs version changed
		if (prefsVersion < 37) {
			prefs.edit().putInt(PREFS_VERSION, 37).apply();
			ViewUtils.showWhatsNewDialog(this, null);
		}
	}

	private static final String PREFS_VERSION = "prefs_version";

	private void handleIntent(Intent intent, boolean isNewIntent) {
		// Clears the intent the activity holds, so a later `getIntent()` returns null rather than
		// this one.
		setIntent(null);
		// Every handled intent dismisses all of this app's notifications.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}

		// With no intent, the default thread list is queued, or nothing if the root list is
		// already shown.
		if (intent == null) {
			mFragmentTo = getDefaultFragment();
			return;
		}

		String action = intent.getAction();

		String contactPhone = null;
		String voiceReply = null;
		App app = (App) getApplicationContext();
		// A null action becomes an empty string so the switch falls to `default`.
		switch (action == null ? "" : action) { //NON-NLS
		case Intent.ACTION_SENDTO:
		case Intent.ACTION_SEND:
			Uri uri = intent.getData();
			if (uri != null) {
				// For an `smsto:12345` URI the scheme-specific part is `12345`; the optional
				// `sms_body` text goes with it to the thread.
				contactPhone = uri.getSchemeSpecificPart();
				voiceReply = intent.getStringExtra("sms_body");
			}
			break;

		case ACTION_OPEN_MESSAGE:
			contactPhone = intent.getStringExtra(PARAM_CONTACT);

			voiceReply = getVoiceMessageText(intent);
			// A non-empty voice reply from this app's own notification is sent straight away with
			// the contact's default SIM, without opening any screen. From anywhere else it only
			// fills in the thread below.
			PendingIntent token = intent.getParcelableExtra(PARAM_TOKEN);
			// The direct send requires a contact, a non-empty reply and a token created by this
			// same package.
			if (contactPhone != null && !TextUtils.isEmpty(voiceReply)
					&& token != null && getPackageName().equals(token.getCreatorPackage())) {
				Utils.sendSMS(this, null, voiceReply, contactPhone, app.getDefaultSim(new Contact.Unknown(contactPhone)));
				tryFinish(isNewIntent);
				return;
			}
			break;

		case ACTION_BLOCK_NUMBER:
			// Adds a deny rule matching only this exact number, then finishes if the activity was
			// started just for this.
			contactPhone = intent.getStringExtra(PARAM_CONTACT);
			if (contactPhone != null) {
				RulesManager.getInstanceNoInit().createOrUpdateRule(
						null, this, Rule.MODE_DENY,
						contactPhone, Rule.Filter.NUMBER,
						new NumbersValidator(Collections.singleton(contactPhone)),
						true, null);
				tryFinish(isNewIntent);
				return;
			}
			break;

		case ACTION_BLOCK_CONTACT:
			// Like the number case, but the deny rule is built from the contact found for this
			// number, so it targets that contact.
			contactPhone = intent.getStringExtra(PARAM_CONTACT);
			if (contactPhone != null) {
				RulesManager.getInstanceNoInit().createOrUpdateRule(
						null, this, Rule.MODE_DENY,
						contactPhone, Rule.Filter.CONTACT,
						ContactValidator.createFrom(this, Collections.singleton(contactPhone)),
						true, null);
				tryFinish(isNewIntent);
				return;
			}
			break;

		default:
			break;
		}

		// No number, or no known contact for it, falls back to the default list. Without reply
		// text the thread opens in deny mode when `PARAM_BLOCKED` is true and in allow mode
		// otherwise. With text, the thread is created with it.
		Contact.SingleNum c = contactPhone == null ? null : ContactDataCollector.findContact(contactPhone);
		if (c == null) {
			mFragmentTo = getDefaultFragment();
		} else {
			mFragmentTo = voiceReply == null ?
						  ThreadFragment.create(c, intent.getBooleanExtra(PARAM_BLOCKED, false)
										   ? Rule.MODE_DENY
										   : Rule.MODE_ALLOW) :
						  ThreadFragment.create(c, voiceReply);
		}
	}

	private void tryFinish(boolean isNewIntent) {
		// When the activity was already running (`isNewIntent` true), it keeps its screens and
		// stays open.
		if (!isNewIntent) {
			// we are at launching activity intent. It is not launcher activity. so close it after action done
			finish();
		}
	}

	/**
	 * Returns null when a root SMS list is already displayed, so callers leave the screen
	 * unchanged instead of replacing it with an identical list.
	 */
	private ThreadsListFragment getDefaultFragment() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_main);
		if (f instanceof IRoot && ((IRoot) f).isRootSMSFragment()) {
			return null;
		}
		return ThreadsListFragment.create(Rule.MODE_ALLOW);
	}

	@SuppressWarnings("ConstantConditions")
	private String getVoiceMessageText(Intent intent) {
		// The results bundle exists only when the intent carries inline-reply input; absence of
		// the bundle or of the key both give null.
		Bundle bundle = RemoteInput.getResultsFromIntent(intent);
		if (bundle != null) {
			CharSequence response = bundle.getCharSequence(Utils.EXTRA_VOICE_REPLY);
			return response == null ? null : response.toString();
		} else {
			return null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// A running activity ignores any action other than these four, including the two block
		// actions; an intent with no action passes through.
		String action = intent.getAction();
		if (action != null) {
			if (!action.equals(Intent.ACTION_SEND) &&
					!action.equals(Intent.ACTION_SENDTO) &&
					!action.equals(Intent.ACTION_MAIN) &&
					!action.equals(ACTION_OPEN_MESSAGE)) {
				return;
			}
		}

		handleIntent(intent, true);
	}

	@Override
	public void onBackPressed() {
		back(false);
	}

	/**
	 * Order matters: an open drawer closes first, then the fragment may consume the press, then
	 * the back stack pops, and only then does the app exit or fall back to the default screen.
	 * `forceClose` skips the fragment's own handling.
	 */
	public void back(boolean forceClose) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
			return;
		}
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_main);
		if (!forceClose && f != null && f instanceof IOnBackPress) {
			if (((IOnBackPress) f).onBackPressed()) {
				return;
			}
		}
		// Records whether the leaving fragment must be unregistered; branches where it stays on
		// screen reset this to false.
		boolean unregister = f instanceof IEventBusReceiver;
		// After a pop, the fragment now on top gets its button, toolbar and EventBus registration
		// restored.
		if (getSupportFragmentManager().popBackStackImmediate()) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
			if (fragment != null) {
				manageNewFragment(fragment);
			}
		} else {
			// On the root list, a second press within 2000 ms exits. For example, presses at t and
			// t+1500 exit, but at t+2500 the hint shows again and the timer restarts.
			if (f instanceof IRoot &&
					((IRoot) f).isRootSMSFragment()) {
				if (System.currentTimeMillis() - mLastTimeBackWasPressed < TimeUnit.SECONDS.toMillis(2)) {
					super.onBackPressed();
				} else {
					mLastTimeBackWasPressed = System.currentTimeMillis();
					ViewUtils.snackBar(f.getView(), getString(R.string.tap_back_to_exit));
					unregister = false;
				}
			} else {
				// A non-root screen with no back stack returns to the default list; a null result
				// means nothing changes, so the fragment stays registered.
				Fragment newFragment = getDefaultFragment();
				if (newFragment != null) {
					navigateTo(newFragment, false);
				} else {
					unregister = false;
				}
			}
		}
		if (unregister) {
			if (EventBus.getDefault().isRegistered(f)) {
				EventBus.getDefault().unregister(f);
			}
		}
	}

	@SuppressWarnings({"StatementWithEmptyBody", "HardCodedStringLiteral"})
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer closes for every item, including ones that then do nothing.
		drawer.closeDrawer(GravityCompat.START);

		int id = item.getItemId();
		if (id == R.id.menu_info) {
			showAboutDialog();
			return true;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_main);

		// Re-selecting the root screen already shown is a no-op.
		if (currentFragment != null && currentFragment instanceof IRoot
				&& currentFragment instanceof IDrawerIdProvider
				&& ((IDrawerIdProvider) currentFragment).getDrawerMenuId() == id) {
			return true;
		}

		// A fragment reporting `blocksClose()` keeps the current screen for every drawer choice
		// except info.
		if (currentFragment != null && currentFragment instanceof ICloseBlocker
				&& ((ICloseBlocker) currentFragment).blocksClose()) {
			return true;
		}

		Fragment newFragment = null;
		if (id == R.id.menu_main) {
			// May be null when the root list is already shown, in which case no navigation
			// happens.
			newFragment = getDefaultFragment();

		} else if (id == R.id.menu_blocked) {
			newFragment = ThreadsListFragment.create(Rule.MODE_DENY);

		} else if (id == R.id.menu_starred) {
			newFragment = ThreadsListFragment.create(Rule.MODE_STARRED);

		} else if (id == R.id.menu_trashed) {
			newFragment = ThreadsListFragment.create(Rule.MODE_TRASHED);

		} else if (id == R.id.menu_rules) {
			newFragment = new RulesFragment();

		} else if (id == R.id.menu_settings) {
			newFragment = new PrefsFragment();

		} else if (id == R.id.menu_statistics) {
			newFragment = new StatisticsFragment();

		} else if (id == R.id.menu_donate) {
			newFragment = MyDonationsFragment.create(this);
		}

		if (newFragment != null) {
			//clear to backstack to remove other fragments backstacks
			for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
				fragmentManager.popBackStackImmediate();
			}
			// The inclusive pop with a null name clears every remaining back stack entry, so the
			// new drawer screen starts with an empty stack.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			navigateTo(newFragment, false);
		}

		return true;
	}

	private void showAboutDialog() {
		final TextView tv = new TextView(this);
		SpannableString spannable = new SpannableString(getInfoMessage());
		tv.setText(spannable);
		tv.setAutoLinkMask(-1);
		// `setPadding` takes raw pixels.
		tv.setPadding(48, 48, 48, 48);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		// Each link kind is added in its own try, so a failure for one kind still leaves the
		// others linked.
		for (int linkMask : new int[]{Linkify.EMAIL_ADDRESSES, Linkify.MAP_ADDRESSES, Linkify.PHONE_NUMBERS, Linkify.WEB_URLS}) {
			try {
				Linkify.addLinks(spannable, linkMask);
			} catch (Exception ignored) {
			}

		}

		new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.info)
				.setView(tv)
				.setPositiveButton(R.string.ok, null).show();
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private String getInfoMessage() {
		// If the package info cannot be read, the version part is left empty.
		String version;
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = null;
			e.printStackTrace();
		}
		// Layout: name and version, a blank line, two author lines, a blank line, the icon credit
		// heading, then one line per entry of the icons array.
		sb.append(getString(R.string.app_name))
		  .append(' ')
		  .append(version == null ? "" : version)
		  .append('\n')
		  .append('\n')
		  .append(getString(R.string.author))
		  .append('\n')
		  .append(getString(R.string.format_bce))
		  .append('\n')
		  .append('\n')
		  .append(getString(R.string.icons_by));

		for (String icon : getResources().getStringArray(R.array.icons)) {
			sb.append('\n')
			  .append(icon);
		}
		return sb.toString();
	}

	public void navigateTo(@NonNull Fragment fragment, boolean addToBackstack) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment oldFragment = fragmentManager.findFragmentById(R.id.content_main);

		// The outgoing fragment is taken off EventBus before the replace, so it receives no events
		// during removal.
		if (oldFragment != null && EventBus.getDefault().isRegistered(oldFragment)) {
			EventBus.getDefault().unregister(oldFragment);
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.content_main, fragment);

		if (addToBackstack) {
			// The back stack entry is named after the fragment's simple class name.
			fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
		}

		// `commitAllowingStateLoss` lets this run after state has been saved (from `onResume` or
		// an event) without throwing; the commit itself is executed later.
		fragmentTransaction.commitAllowingStateLoss();

		// Notifies the old fragment after the replace has been committed.
		if (oldFragment instanceof IOnRemoveListener) {
			((IOnRemoveListener) oldFragment).onRemove();
		}

		manageNewFragment(fragment);
	}

	public void manageNewFragment(@NonNull final Fragment fragment) {
		// The button is shown only for an `IFabHolder` whose `isFabShown()` is true. The click
		// listener is replaced only for holders, so other fragments keep the previous listener
		// while the button is hidden.
		boolean needsFab = false;
		if (fragment instanceof IFabHolder) {
			final IFabHolder fab = (IFabHolder) fragment;
			needsFab = fab.isFabShown();
			mFab.setOnClickListener(v -> fab.onFabClick());
		}
		// `show` or `hide` is called only when the visibility actually changes.
		if (needsFab != mFab.isOrWillBeShown()) {
			if (needsFab) {
				mFab.show();
			} else {
				mFab.hide();
			}
		}

		synchronized (eventBusLock) {
			if (fragment instanceof IEventBusReceiver &&
					!EventBus.getDefault().isRegistered(fragment)) {
				EventBus.getDefault().register(fragment);
			}
		}

		// Runs at once when already on the UI thread, otherwise it is posted. The `isAdded` check
		// skips all toolbar work for a fragment not yet or no longer attached.
		runOnUiThread(() -> {
			if (!fragment.isAdded()) {
				return;
			}
			View v = fragment.getView();
			if (v != null) {
				// Hides any open keyboard using the new fragment's window token.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// Root screens show the drawer icon, and the toolbar navigation click goes back to
				// the drawer toggle. Other screens show an up arrow whose click runs
				// `onBackPressed`.
				mToggle.setToolbarNavigationClickListener(fragment instanceof IRoot
														  ? null
														  : v1 -> onBackPressed());
				if (fragment instanceof IRoot) {
					actionBar.setDisplayHomeAsUpEnabled(false);
					mToggle.setDrawerIndicatorEnabled(true);
				} else {
					mToggle.setDrawerIndicatorEnabled(false);
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}

			// The title falls back to the app name and is drawn bold at the size given by
			// `ViewUtils.toPx(20)`.
			String title = fragment instanceof ITitleProvider
						   ? ((ITitleProvider) fragment).getTitle(this)
						   : getString(R.string.app_name);

			SpannableString ss = new SpannableString(title);
			ss.setSpan(new TypefaceSpan(ViewUtils.Font.BOLD.getTypeface(this),
										ViewUtils.toPx(20)),
					   0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mToolbar.setTitle(ss);

			String subtitle = fragment instanceof ISubtitleProvider
							  ? ((ISubtitleProvider) fragment).getSubtitle(this)
							  : null;
			// A null subtitle clears any subtitle left by the previous fragment.
			ss = subtitle != null ? new SpannableString(subtitle) : null;
			if (ss != null) {
				ss.setSpan(new TypefaceSpan(ViewUtils.Font.BOLD.getTypeface(this),
											ViewUtils.toPx(12)),
						   0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mToolbar.setSubtitle(ss);
			switchActionBarColor(fragment);

			if (fragment instanceof IDrawerIdProvider) {
				mNavigationView.setCheckedItem(((IDrawerIdProvider) fragment).getDrawerMenuId());
			}
		});
	}

	public void switchActionBarColor(@NonNull Fragment fragment) {
		// `themeColor` is a `ThemeManager` key. `getColor` maps it to a colour resource id, and
		// `ContextCompat` resolves that id to the colour.
		int themeColor = fragment instanceof IActionBarColorProvider
					  ? ((IActionBarColorProvider) fragment).getActionBarColor()
					  : ThemeManager.COLOR_PRIMARY;
		int bgColor = ThemeManager.get().getColor(themeColor);
		mToolbar.setBackgroundColor(ContextCompat.getColor(this, bgColor));
		// The status bar colour can be set only from API 21. For example, `COLOR_ACTIONBAR_GREEN`
		// maps to `COLOR_STATUS_BAR_GREEN`, which is then resolved the same way as the toolbar
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bgColor = getStatusBarColor(themeColor);
			bgColor = ThemeManager.get().getColor(bgColor);
			getWindow().setStatusBarColor(ContextCompat.getColor(this, bgColor));
		}
	}

	@SuppressWarnings("SwitchIntDef")
	@SuppressLint("SwitchIntDef")
	private int getStatusBarColor(int themeColor) {
		// Every key other than the three action bar colours, `COLOR_PRIMARY` included, gets the
		// primary status bar colour.
		switch (themeColor) {
		case ThemeManager.COLOR_ACTIONBAR_RED:
			return ThemeManager.COLOR_STATUS_BAR_RED;
		case ThemeManager.COLOR_ACTIONBAR_GREEN:
			return ThemeManager.COLOR_STATUS_BAR_GREEN;
		case ThemeManager.COLOR_ACTIONBAR_GRAY:
			return ThemeManager.COLOR_STATUS_BAR_GRAY;
		default:
			return ThemeManager.COLOR_STATUS_BAR_PRIMARY;
		}
	}

	/* === Menu === */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Clearing first drops items from the previous fragment. Returning true shows the menu
		// even when it is empty.
		menu.clear();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
		if (fragment instanceof IMenuProvider) {
			final IMenuProvider.MenuHolder holder = ((IMenuProvider) fragment).getMenuHolder();
			getMenuInflater().inflate(holder.menuResource, menu);
			if (holder.menuAdjuster != null) {
				holder.menuAdjuster.call(menu);
			}
		}

		return true;
	}

	public void requestAddContact(String phone) {
		// Opens the system contact editor with the number filled in as type "other";
		// `onActivityResult` then reloads the contact cache.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE)
			  .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
			  .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

		try {
			startActivityForResult(intent, REQUEST_ADD_CONTACT);
		} catch (ActivityNotFoundException e) {
			new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.cannot_add_contact)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	public void backupData() {
		// When the permission is missing, `onRequestPermissionsResult` calls this method again
		// once it is granted, and the second call reaches `tryBackupData`.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  STORAGE_PERMISSIONS_REQUEST_SAVE);
		} else {
			tryBackupData();
		}
	}

	public void restoreData() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  STORAGE_PERMISSIONS_REQUEST_RESTORE);
		} else {
			// Any MIME type may be picked; `tryRestoreData` validates the file afterwards by path
			// and extension.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
			try {
				startActivityForResult(intent, REQUEST_GET_RULES_BACKUP_FILE);
			} catch (ActivityNotFoundException e) {
				new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.warning)
						.setMessage(R.string.cannot_open_location) //NON-NLS
						.setPositiveButton(R.string.ok, null).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Whatever the result code, the contact cache is cleared and requested again so a newly
		// added contact is found.
		case REQUEST_ADD_CONTACT:
			ContactDataCollector.clear();
			ContactDataCollector.requestContacts(getContentResolver());
			return;

		case REQUEST_GET_RULES_BACKUP_FILE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					tryRestoreData(uri);
				}
			}
			return;

		default:
			// Any other request code goes to the donations fragment, but only while it is on
			// screen.
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_main);
			if (f != null && f instanceof MyDonationsFragment) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// Only the first result is checked, because each request asks for a single permission; an
		// empty result, as with a cancelled request, counts as denied.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Permission granted
			switch (requestCode) {
			case STORAGE_PERMISSIONS_REQUEST_SAVE:
				backupData();
				break;

			case STORAGE_PERMISSIONS_REQUEST_RESTORE:
				restoreData();
				break;
			}

		} else {
			new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.no_permissions_abort)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	private void tryBackupData() {
		// Nothing is written until the user confirms the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.backup_info_message)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					try {
						File folder = new File(DEFAULT_BACKUP_LOCATION);
						// The folder is created only when missing; a failed `mkdirs` stops the
						// backup with a warning.
						if (!folder.exists() && !folder.mkdirs()) {
							new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.warning)
									.setMessage(R.string.cannot_create_directory)
									.setPositiveButton(R.string.ok, null).show();
							return;
						}

						// Name is day-month-year_hour:minute, on the 24-hour clock, plus the backup
						// extension. Files.copy overwrites an existing file of the same name.
						String currentDateandTime = new SimpleDateFormat("dd-MM-yy_HH:mm", Locale.getDefault()).format(new Date());
						File backup = new File(folder, currentDateandTime + '.' + BACKUP_EXTENSION);
						// The live database file is located through the database name declared in
						// the manifest and copied byte for byte.
						File db = getDatabasePath(ManifestHelper.getDatabaseName(MainActivity.this));
						Files.copy(db, backup);
						new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.done)
								.setMessage(getString(R.string.backup_saved_to, backup.getAbsolutePath()))
								.setPositiveButton(R.string.ok, null).show();
					} catch (Exception e) {
						e.printStackTrace();
						new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.warning)
								.setMessage(e.toString())
								.setPositiveButton(R.string.ok, null).show();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();

	}

	private void tryRestoreData(Uri uri) {
		File srcFile = null;
		// The picked URI is turned into a file path; a null path or a missing file stops the
		// restore with a warning.
		String selectedFile = Utils.getFilePath(this, uri);
		if (selectedFile != null) {
			srcFile = new File(selectedFile);
		}

		if (srcFile == null || !srcFile.exists()) {
			new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.cannot_read_file)
					.setPositiveButton(R.string.ok, null).show();
			return;
		}

		// The comparison ignores case, so `BACKUP.CBB` yields `cbb` and is accepted.
		String ext = Files.getFileExtension(srcFile.getAbsolutePath()).toLowerCase(Locale.getDefault());
		if (!Objects.equal(ext, BACKUP_EXTENSION)) {
			new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.file_is_not_backup)
					.setPositiveButton(R.string.ok, null).show();
			return;
		}
		// An effectively final copy is needed so the dialog lambda can capture it.
		File finalSrcFile = srcFile;
		new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.restore_info_message)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					try {
						String databaseName = ManifestHelper.getDatabaseName(MainActivity.this);
						File db = getDatabasePath(databaseName);
						File dbBackup = getDatabasePath(databaseName + "_backup");
						// The current database is first renamed to a `_backup` sibling so it can
						// be put back. If that rename fails, the restore stops before anything is
						// overwritten. A missing database skips this step.
						if (db.exists() && !db.renameTo(dbBackup)) {
							new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.warning)
									.setMessage(R.string.error_replacing_old_data)
									.setPositiveButton(R.string.ok, null).show();
							return;
						}
						try {
							// After a successful copy the saved old database is deleted, or
							// deletion is scheduled for JVM exit if it cannot be removed now.
							Files.copy(finalSrcFile, db);
							if (!dbBackup.delete()) {
								dbBackup.deleteOnExit();
							}

							new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.done)
									.setMessage(R.string.restored_successfully)
									.setPositiveButton(R.string.ok, (dialog12, which1) -> System.exit(0)).show();
						} catch (IOException e) {
							// On a copy failure, any partial new file is removed and the saved old
							// file is renamed back. If the partial file cannot be deleted, the old
							// copy stays under its `_backup` name.
							if (!db.exists() || db.delete()) {
								dbBackup.renameTo(db);
							}
							new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.warning)
									.setMessage(R.string.error_replacing_old_data)
									.setPositiveButton(R.string.ok, null).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.warning)
								.setMessage(R.string.error_replacing_old_data)
								.setPositiveButton(R.string.ok, null).show();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);

		// Every item click is reported as consumed while the fragment provides a menu, even with
		// no click handler; otherwise false leaves it to default handling.
		if (currentFragment instanceof IMenuProvider) {
			Action1<Integer> clickHandler = ((IMenuProvider) currentFragment).getMenuHolder().clickHandler;
			if (clickHandler != null) {
				clickHandler.call(item.getItemId());
			}
			return true;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		// Matches the `register` call in `onCreate`.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Set in `onCreate` and cleared once the prompt has been shown, so it appears at most once per
	 * activity instance.
	 */
	private boolean canShowDonateDialog;
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventCountersUpdated event) {
		// A null badge string hides the blocked, starred and trashed entries; the main and rules
		// entries only have their badge text set.
		setCounter(R.id.menu_main, event.getBadgeForMainMessages());
		String blocked = event.getBadgeForBlockedMessages();
		String favorites = event.getBadgeForStarredMessages();
		String trashed = event.getBadgeForTrashedMessages();
		mNavigationView.getMenu().findItem(R.id.menu_blocked).setVisible(blocked != null);
		mNavigationView.getMenu().findItem(R.id.menu_starred).setVisible(favorites != null);
		mNavigationView.getMenu().findItem(R.id.menu_trashed).setVisible(trashed != null);
		// Loads every blocked record on each counter update to count them and, when needed, to
		// find the oldest.
		List<BlockedInfo> blockedList = BlockedInfo.listAll(BlockedInfo.class);
		boolean enoughForDonation = blockedList.size() >= MIN_BLOCKED_MESSAGES;
		mNavigationView.getMenu().findItem(R.id.menu_statistics).setEnabled(enoughForDonation);

		setCounter(R.id.menu_blocked, blocked);
		setCounter(R.id.menu_starred, favorites);
		setCounter(R.id.menu_trashed, trashed);
		setCounter(R.id.menu_rules, event.getBadgeForRules());

		// The timestamp is stored before the dialog opens, so "later" or dismissing it postpones
		// the next prompt by 30 days.
		if (enoughForDonation && canShowDonateDialog) {
			canShowDonateDialog = false;
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putLong(LAST_TIME_DONATION_DIALOG_SHOWN, System.currentTimeMillis()).apply();
			// Sorting by date ascending puts the oldest record at index 0; the list has at least
			// 50 entries here, so index 0 exists.
			Collections.sort(blockedList, (o1, o2) -> Long.compare(o1.date, o2.date));
			String date = DateFormat.getDateInstance().format(new Date(blockedList.get(0).date));
			showDonateDialog(date, blockedList.size());
		}
	}

	private void showDonateDialog(String date, int count) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.donate)
				.setMessage(getString(R.string.donation_message, date, count))
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					// Storing `Long.MAX_VALUE` disables the prompt for good, since `now -
					// Long.MAX_VALUE` is negative in `onCreate`; the "don't show again" button
					// stores the same value.
					PreferenceManager.getDefaultSharedPreferences(this).edit()
							.putLong(LAST_TIME_DONATION_DIALOG_SHOWN, Long.MAX_VALUE).apply();
					navigateTo(MyDonationsFragment.create(this), false);
				})
				.setNeutralButton(R.string.later, null)
				.setNegativeButton(R.string.do_not_show_again, (dialog, which) ->
						PreferenceManager.getDefaultSharedPreferences(this).edit()
								.putLong(LAST_TIME_DONATION_DIALOG_SHOWN, Long.MAX_VALUE).apply()).show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventMessageDelivered typedMessage) {
		// No snackbar appears while a `ThreadFragment` whose contact has the recipient's number is
		// open. Any other fragment with a view gets one.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
		if (fragment != null) {
			if (fragment instanceof ThreadFragment) {
				Bundle b = fragment.getArguments();
				Contact contact = b == null ? null : (Contact) b.getSerializable(PARAM_CONTACT);
				if (contact != null && contact.hasNumber(typedMessage.recipient)) {
					return;
				}
			}
			View v = fragment.getView();
			if (v != null) {
				ViewUtils.snackBar(v, getString(R.string.msg_delivered) + ' ' + typedMessage.recipient);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNavigateEvent(EventNavigateTo event) {
		navigateTo(event.fragment, event.addToBackStack);
	}

	private void setCounter(@IdRes int menuItemId, @Nullable String values) {
		// Each counted menu item uses a `TextView` action view as its badge, and a null value
		// clears it; menu items without an action view are skipped.
		if (mNavigationView != null) {
			TextView counter = (TextView) mNavigationView.getMenu().findItem(menuItemId).getActionView();
			if (counter != null) {
				counter.setText(values);
			}
		}
	}

}

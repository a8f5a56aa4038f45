/*
 * Keeps the user on this screen until the app is the default SMS app and no permission Utils
 * reports is left ungranted. performCheck shows the default-app panel first, and the permissions
 * panel only once that is satisfied; the results of both requests return to performCheck, so the
 * steps repeat until both pass. When they do, MainActivity is started in a new task and the
 * process exits. Backing out early, or having no way to ask for the default role, ends the app
 * after a warning dialog.
 */
package ua.pp.formatbce.smsfilter.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.utils.Utils;

public class PermissionsRequestActivity extends Activity {
	
	/**
	 * The two request codes only need to differ so each result callback can recognise its own
	 * reply.
	 */
	private static final int REQUEST_DEFAULT_APP = 32;
	private static final int PERMISSIONS_REQUEST = 17824;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
		
		findViewById(R.id.btn_make_default).setOnClickListener(view -> {
			// The button stays disabled while the request is pending; performCheck enables it
			// again if the step is still unmet.
			view.setEnabled(false);
			attemptToMakeDefault();
		});
		findViewById(R.id.btn_permissions).setOnClickListener(view -> {
			view.setEnabled(false);
			requestPermissions();
		});
		
		performCheck();
	}
	
	private void attemptToMakeDefault() {
		String packageName = getPackageName();
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
		try {
			// The system dialog's answer arrives in onActivityResult under REQUEST_DEFAULT_APP.
			startActivityForResult(intent, REQUEST_DEFAULT_APP);
		} catch (ActivityNotFoundException e) {
			// No activity handles the change-default intent, so the app cannot become default and
			// closes.
			exit(R.string.app_will_close);
		}
	}
	
	private void performCheck() {
		if (Utils.isNotDefaultSmsApp(this)) {
			findViewById(R.id.ll_default_app).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_make_default).setEnabled(true);
			findViewById(R.id.ll_permissions).setVisibility(View.GONE);
		} else {
			checkPermissions();
		}
	}
	
	private void checkPermissions() {
		if (Utils.hasNonGrantedPermissions(this)) {
			findViewById(R.id.ll_default_app).setVisibility(View.GONE);
			findViewById(R.id.ll_permissions).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_permissions).setEnabled(true);
		} else {
			enterIntoApp();
		}
	}
	
	private void requestPermissions() {
		String[] permissions = Utils.getNonGrantedPermissions(this);
		// A null list is taken to mean nothing is left to grant.
		if (permissions != null) {
			ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
		} else {
			enterIntoApp();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DEFAULT_APP) {
			performCheck();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST) {
			performCheck();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (Utils.isNotDefaultSmsApp(this) || Utils.hasNonGrantedPermissions(this)) {
			exit(R.string.cannot_work);
		} else {
			super.onBackPressed();
		}
	}
	
	private void enterIntoApp() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
		// The process ends right after MainActivity is launched in its new task.
		System.exit(0);
	}
	
	private void exit(@StringRes int title) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(title)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					finish();
					finishAffinity();
					System.exit(0);
				}).show();
	}
}

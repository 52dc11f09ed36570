/*
 * Start screen that fixes orientation by device type, makes sure the runtime permissions are
 * granted, and then either keeps the user here or goes straight into AccountActivity based on
 * values stored in ServerInfo.xml. onCreate checks the permissions. If none are missing it calls
 * pageJumpLogic at once; otherwise the request runs on the shared thread pool, and the result
 * flows through onRequestPermissionsResult into mPermissionCallback. A grant leads to
 * pageJumpLogic, and a denial opens a dialog that can open the app settings, rechecked in
 * onActivityResult. onStop writes the is_have_demo flag that pageJumpLogic reads on the next
 * launch, and the back key drives the two-press exit through isExit and MyHandler.
 */
package com.dralero.weixun.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.weixun.AppManager;
import com.dralero.weixun.R;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.LogManager;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.DataCleanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class HomeActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code given to requestPermissions and matched in onRequestPermissionsResult; other
	 * codes are ignored there.
	 */
	private static final int RC_REQUEST_PERMISSION = 100;
	/**
	 * Request code for the app-details settings screen; when it returns, onActivityResult checks
	 * the full permission list again.
	 */
	private static final int RC_REQUEST_SETTING_PERMISSION = 101;

	private static String TAG = HomeActivity.class.getCanonicalName();

	private Button mDemoBtn;

	private Button mStartBtn;

	private ImageView mHomeLogoImg;

	private TextView copyRightTitle;

	private LinearLayout mHomeDesTxtLayout;

	private TextView mLogoTextView;

	private LinearLayout mBtnLayout;

	private ExecutorService mThreadPool = null;

	private View mBlankTopView;

	private View mBlankBtnView1;

	private View mBlankBtnView2;

	private View mBlankBtnView3;

	/**
	 * False once the page jumps straight to the normal start flow.
	 */
	private boolean mIsFirst = true;

	private boolean isExit = false;

	private MyHandler handler = null;

	private Context mContext = null;

	private PermissionCallback mPermissionCallback = null;

	/**
	 * Full list checked on every launch and again after the settings screen. getPermissionsTipsStr
	 * names only the storage and audio entries, so a denial of the others alone produces an empty
	 * name in the dialog text.
	 */
	private String[] permissions = new String[] {
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.VIBRATE,
			Manifest.permission.CHANGE_WIFI_MULTICAST_STATE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Landscape on tablets, portrait on phones
		if (!CommonUtils.CheckIsPhone(getApplicationContext())){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.home_activity);
		initView();
		// Pool shared with the rest of the app; here it runs the permission request and the
		// ServerInfo.xml cleanup.
		mThreadPool = CrashApplication.getThreadPool();
		handler = new MyHandler();
		mContext = this;
		// Must be assigned before the permission check below, because the request result reaches
		// this callback through the three-argument onRequestPermissionsResult.
		mPermissionCallback = new PermissionCallback() {
			@Override
			public void onPermissionGranted() {
				pageJumpLogic();
			}

			@Override
			public void shouldShowRational(final String permission) {
			}

			@Override
			public void onPermissonReject(final String permission) {
			}

			@Override
			public void onPermissonDenied(final String[] permissions) {
				// Nothing was denied, so no dialog is shown.
				if (null == permissions || permissions.length == 0) {
					return;
				}

				final String permissionName = getPermissionsTipsStr(permissions);

				IOSAlertDialog iosAlertDialog = new IOSAlertDialog(mContext).builder();
				// Not cancelable, so the dialog closes only through one of its two buttons.
				iosAlertDialog.setCancelable(false);
				iosAlertDialog.setTitle(mContext.getString(R.string.request_permission_str));
				iosAlertDialog.setMsg(mContext.getString(R.string.permission_jump_dialog_tips_str,permissionName));
				iosAlertDialog.setNegativeButton(mContext.getString(R.string.cancel),new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(mContext,mContext.getString(R.string.permission_dialog_cancle_str,permissionName),Toast.LENGTH_SHORT).show();
					}
				});

				iosAlertDialog.setPositiveButton(mContext.getString(R.string.go_setting_str),true, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							// The result comes back to onActivityResult under
							// RC_REQUEST_SETTING_PERMISSION, which only reports what is still
							// missing.
							startActivityForResult(intent, RC_REQUEST_SETTING_PERMISSION);
						} catch (Exception e) {
							MyLog.e(TAG, "Jump to the details page of the current application error.", e);
							Toast.makeText(mContext,mContext.getString(R.string.permission_dialog_jump_failed_str), Toast.LENGTH_SHORT).show();
						}

					}
				});
				iosAlertDialog.show();
			}
		};
		// Permissions that are not granted yet
		String[] needApplyPer = checkPermission(permissions);
		// checkPermission never returns null; below Android M it always returns an empty array, so
		// older devices always go straight to pageJumpLogic.
		if(null == needApplyPer || needApplyPer.length == 0){
			pageJumpLogic();
		}else {
			final String[] needApplyPermisson = needApplyPer;
			Runnable applyPermission = new Runnable() {
				@Override
				public void run() {
					requestPermission(needApplyPermisson);
				}
			};
			// The request is posted to the pool rather than made here; its answer still arrives
			// through onRequestPermissionsResult.
			mThreadPool.execute(applyPermission);
		}
	}

	/**
	 * Jumps to the next page depending on the saved connect type.
	 */
	private void pageJumpLogic() {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("ServerInfo.xml", MODE_PRIVATE);
		if(sharedPreferences != null){
			boolean isHaveDemo = sharedPreferences.getBoolean("is_have_demo",false);
			// is_have_demo is set to true only in onStop. On a first launch, or after the store
			// was wiped, it is false, so ServerInfo.xml is cleared on the pool thread and the page
			// stays put.
			if(!isHaveDemo) {
				Runnable cleanData = new Runnable() {
                    @Override
                    public void run() {
						DataCleanManager.cleanApplicationData(mContext, new String[]{"ServerInfo.xml"});
                    }
                };
				mThreadPool.execute(cleanData);
			}else{
				String desktopConnectType = sharedPreferences.getString("desktop_connect_type","");
				// An empty or unknown type leaves the user on this page, just as "demo" does.
				if("demo".equalsIgnoreCase(desktopConnectType)){
					// Demo mode stays on this page
				}else if("normal".equalsIgnoreCase(desktopConnectType)){
					// Clearing mIsFirst before the simulated click makes clickHandle pass
					// is_first=false and finish this activity, so a stored "normal" type skips the
					// home page.
					mIsFirst = false;
					mStartBtn.performClick();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only the settings-screen return is handled; other request codes fall through without
			// action.
			case RC_REQUEST_SETTING_PERMISSION:
				// Back from the application settings page
				String[] permission = checkPermission(permissions);
				// This only shows a toast naming what is still missing. When everything is granted
				// now, nothing further happens here.
				if (null != permission && permission.length != 0) {
					String permissionName = getPermissionsTipsStr(permission);
					Toast.makeText(mContext, mContext.getString(R.string.permission_not_apply_tips_str, permissionName), Toast.LENGTH_SHORT).show();
				}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only landscape is adjusted; portrait keeps the layout from the XML as it stands.
		int ori = mContext.getResources().getConfiguration().orientation;
		if(ori == Configuration.ORIENTATION_LANDSCAPE){
			LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) mHomeDesTxtLayout
					.getLayoutParams();
			// Margins here are raw pixel values, not dp.
			titleLayoutParams.topMargin = 60;
			mLogoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
			mBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams demoBtnLayoutParams = (LinearLayout.LayoutParams) mDemoBtn.getLayoutParams();
			LinearLayout.LayoutParams startBtnLayoutParams  = (LinearLayout.LayoutParams) mStartBtn.getLayoutParams();
			demoBtnLayoutParams.leftMargin = 50;
			demoBtnLayoutParams.rightMargin = 30;
			// A zero width with weight 1.0 on both buttons makes the horizontal row split the
			// spare width equally between them.
			demoBtnLayoutParams.width = 0;
			demoBtnLayoutParams.weight = 1.0f;
			startBtnLayoutParams.leftMargin = 30;
			startBtnLayoutParams.rightMargin = 50;
			startBtnLayoutParams.width = 0;
			startBtnLayoutParams.weight = 1.0f;
			mDemoBtn.setLayoutParams(demoBtnLayoutParams);
			mStartBtn.setLayoutParams(startBtnLayoutParams);
			LinearLayout.LayoutParams blankParam1 = (LinearLayout.LayoutParams) mBlankBtnView1.getLayoutParams();
			LinearLayout.LayoutParams blankParam2= (LinearLayout.LayoutParams) mBlankBtnView2.getLayoutParams();
			blankParam1.weight = 0.65f;
			blankParam1.width = 0;
			blankParam2.weight = 0.1f;
			blankParam2.width = 0;
			mBlankBtnView1.setVisibility(View.VISIBLE);
			mBlankBtnView1.setLayoutParams(blankParam1);
			mBlankBtnView2.setVisibility(View.VISIBLE);
			mBlankBtnView2.setLayoutParams(blankParam2);
			mBlankBtnView3.setVisibility(View.VISIBLE);
			// Reuses the params object of blank view 1, so views 1 and 3 share one object and both
			// get weight 0.65, while view 2 gets 0.1.
			mBlankBtnView3.setLayoutParams(blankParam1);
			mBlankTopView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs every time the page stops, including when AccountActivity opens. After the first
		// visit is_have_demo is therefore true, and pageJumpLogic stops wiping ServerInfo.xml.
		SharedPreferences sharedPreferences = getSharedPreferences("ServerInfo.xml", MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putBoolean("is_have_demo",true);
				// commit writes synchronously, so the flag is stored before the activity goes
				// further.
				editor.commit();
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RC_REQUEST_PERMISSION:
				// A rationale flag is collected for each permission, index-aligned with the
				// permissions and grantResults arrays.
				boolean[] shouldShowRequestPermissionRationale = new boolean[permissions.length];
				for (int i = 0; i < permissions.length; i++) {
					shouldShowRequestPermissionRationale[i] = shouldShowRequestPermissionRationale(permissions[i]);
				}
				onRequestPermissionsResult(permissions, grantResults, shouldShowRequestPermissionRationale);
				break;
		}
	}

	/**
	 * Handles the result of a permission request.
	 *
	 * @param permissions                          The requested permissions.
	 * @param grantResults                         The grant results for the corresponding permissions.
	 * @param shouldShowRequestPermissionRationale Rationale flags for the corresponding permissions.
	 */
	public void onRequestPermissionsResult(String[] permissions, int[] grantResults,
										   boolean[] shouldShowRequestPermissionRationale) {
		int numGranted = 0;
		List<String> denias = new ArrayList<>();
		int num = permissions.length;
		// Expects grantResults to be the same length as permissions. Example: 9 requested with 2
		// denied gives numGranted 7 and a 2-entry denied array. An empty result, such as a
		// cancelled request, gives num 0 = numGranted, which is reported as granted.
		for (int i = 0; i < num; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denias.add(permissions[i]);
			} else {
				numGranted++;
			}
		}
		if (numGranted == num) {
			mPermissionCallback.onPermissionGranted();
		} else if(denias.size() != 0){
			String[] deniasStr = denias.toArray(new String[denias.size()]);
			mPermissionCallback.onPermissonDenied(deniasStr);
		}
	}

	@TargetApi(value = Build.VERSION_CODES.M)
	private void requestPermission(String[] perms) {
		// Below M nothing is requested. checkPermission returns an empty array there, so this path
		// is not reached from onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(perms, RC_REQUEST_PERMISSION);
		}
	}

	/**
	 * Returns the permissions that are not granted yet.
	 *
	 * @param perms
	 */
	private String[] checkPermission(String[] perms) {
		List<String> needApplyPermisson = new ArrayList<>();
		// Pre-M devices and null or empty input yield an empty array, never null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != perms && perms.length != 0) {
			for (String permission : perms) {
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					needApplyPermisson.add(permission);
				}
			}
		}
		return needApplyPermisson.toArray(new String[needApplyPermisson.size()]);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons go through clickHandle, and the mode string reaches AccountActivity as
		// desktop_connect_type.
		if (id == R.id.demo_btn) {
			clickHandle("demo");
		} else if (id == R.id.start_btn) {
			clickHandle("normal");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is skipped for the back key, so only exit() decides whether the app leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Exits when back is pressed twice within 2 seconds, otherwise shows a hint.
	 */
	private void exit() {
		// The first press sets isExit and posts an OPERATE_EXIT message to MyHandler after 2000
		// ms. A press while isExit is still true goes to the else branch and closes the app.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
			Message msg = Message.obtain();
			msg.arg1 = ConstDefined.OPERATE_EXIT;
			handler.sendMessageDelayed(msg, 2000);
		} else {
			LogManager.getInstance().release();						// Release the log system resources
			// Order: the log system is released first, then the shared pool is shut down, then
			// every activity tracked by AppManager is finished.
			CrashApplication.shutdownExecutorService();
			AppManager.getAppManager().finishAllActivity();
		}
	}

	private void initView() {
		copyRightTitle = (TextView) findViewById(R.id.copy_right_title);
		mDemoBtn = (Button) findViewById(R.id.demo_btn);
		mStartBtn = (Button) findViewById(R.id.start_btn);
		mHomeLogoImg = (ImageView) findViewById(R.id.home_logo_img);
		mLogoTextView = (TextView) findViewById(R.id.logo_text);
		mBtnLayout = (LinearLayout) findViewById(R.id.btn_layout);
		mHomeDesTxtLayout = (LinearLayout) findViewById(R.id.description_app_layout);      // App description
		mBlankTopView = findViewById(R.id.blank_view_top);
		mBlankBtnView1 = findViewById(R.id.btn_blank_view_1);
		mBlankBtnView2 = findViewById(R.id.btn_blank_view_2);
		mBlankBtnView3 = findViewById(R.id.btn_blank_view_3);
		// Both buttons share this activity as their listener and are told apart by view id in
		// onClick.
		mDemoBtn.setOnClickListener(this);
		mStartBtn.setOnClickListener(this);

		mHomeLogoImg.setImageDrawable(getResources().getDrawable(R.drawable.home_logo));
		copyRightTitle.setText(getResources().getString(R.string.copyright));
	}

	private void clickHandle(String mode) {
		Intent activityIntent = new Intent(this, AccountActivity.class);
		activityIntent.putExtra("desktop_connect_type", mode);
		// mIsFirst is true for manual clicks, so this page stays in the back stack. It is false
		// only after pageJumpLogic's automatic click, which also finishes this page.
		activityIntent.putExtra("is_first", mIsFirst);
		startActivity(activityIntent);
		if(!(mIsFirst))
		this.finish();
	}

	private String getPermissionsTipsStr(String[] perms) {
		String permissionName = "";
		if (null == perms || perms.length == 0) {
			return permissionName;
		}
		// Folds the denied permissions into one label. Example: [RECORD_AUDIO,
		// WRITE_EXTERNAL_STORAGE] gives storage_and_microphone_str, [READ_EXTERNAL_STORAGE] gives
		// storage_str, and [ACCESS_WIFI_STATE] stays an empty string.
		boolean hasStoragePermission = false;
		boolean hasRecordPermission = false;
		for (String permission : perms) {
			if (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permission)||
					Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
				hasStoragePermission = true;
			} else if (Manifest.permission.MODIFY_AUDIO_SETTINGS.equalsIgnoreCase(permission) ||
					Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission)) {
				hasRecordPermission = true;
			}
		}
		if (hasStoragePermission && hasRecordPermission) {
			permissionName = mContext.getString(R.string.storage_and_microphone_str);
		} else if (hasStoragePermission) {
			permissionName = mContext.getString(R.string.storage_str);
		} else if (hasRecordPermission) {
			permissionName = mContext.getString(R.string.microphone_str);
		}
		return permissionName;
	}
 	/**
 	 * Public accessors for the double-back flag, so code outside this class can read or reset it.
 	 */
 	public boolean getIsExit() {
 		return isExit;
	}

	public void setIsExit(boolean isExit) {
		this.isExit = isExit;
	}
}

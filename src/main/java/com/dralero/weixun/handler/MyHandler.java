/*
 * Routes messages by their arg1 operation code to the login, server-selection, remote-desktop and
 * settings screens. The constructor keeps at most one of four activity references, chosen by the
 * activity's runtime type. The server-address and version-check branches act only on whichever
 * reference is set; every other branch takes its target object from msg.obj. When a server check
 * succeeds, the login data is written to "ServerInfo.xml" on a background thread, an intent to
 * IvyMainAvtivity is started and the calling screen finishes. Exceptions from any branch are
 * logged and swallowed, except for the looper-release code, which is rethrown.
 */
package com.dralero.weixun.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.R;
import com.dralero.weixun.TitleItems;
import com.dralero.weixun.activity.AccountActivity;
import com.dralero.weixun.activity.AccountCertificateActivity;
import com.dralero.weixun.activity.AssociateFileActivity;
import com.dralero.weixun.activity.CUSelectActivity;
import com.dralero.weixun.activity.DraleroDeskActivity;
import com.dralero.weixun.activity.HomeActivity;
import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.activity.SettingActivity;
import com.dralero.weixun.bean.ServerInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.ErrorCode;
import com.dralero.weixun.common.IvyStatusMsg;
import com.dralero.weixun.common.PullRefreshListView;
import com.dralero.weixun.common.ShowWatermask;
import com.dralero.weixun.common.VirtualInputDeviceAdapter;
import com.dralero.weixun.common.WeiXunProperties;
import com.dralero.weixun.component.CursorPointer;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.component.Watermark;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.sp.SharePreferenceManager;
import com.dralero.weixun.util.AppVersionUtils;
import com.dralero.weixun.util.ServerAddrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity fields are transient, so after Java deserialization they are all null and the
 * branches that depend on them do nothing.
 */
public class MyHandler extends Handler implements Serializable {

	private static final String TAG = MyHandler.class.getCanonicalName();
	/**
	 * Only the field matching the constructor's argument is set; the others stay null, and each
	 * branch null-checks the one it uses.
	 */
	private transient CUSelectActivity cuSelectActivity = null;
	private transient AccountActivity accountActivity = null;
	private transient AccountCertificateActivity accountCertificateActivity = null;
	private transient MainActivity mainActivity = null;

	/**
	 * Types are tested in the order AccountActivity, AccountCertificateActivity, MainActivity,
	 * CUSelectActivity, and the first match is stored. Any other activity, or null, leaves all
	 * four fields null. The implicit Handler super constructor binds this handler to the calling
	 * thread's Looper.
	 */
	public MyHandler(Activity activity) {
		if (activity instanceof AccountActivity) {
			accountActivity = (AccountActivity) activity;
		} else if (activity instanceof AccountCertificateActivity) {
			accountCertificateActivity = (AccountCertificateActivity) activity;
		}else if (activity instanceof MainActivity){
			mainActivity = (MainActivity) activity;
		}
		else if(activity instanceof CUSelectActivity)
		{
			cuSelectActivity = (CUSelectActivity)activity;
		}
	}
	/**
	 * With no activity stored, only the branches that read their target from msg.obj, or the
	 * current activity, have any effect.
	 */
	public MyHandler() {}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			Log.e(TAG,"handle message "+msg.arg1);
			// arg1 selects the operation; in the server-address branch msg.what carries the
			// ErrorCode result instead.
			switch (msg.arg1) {
				case ConstDefined.OPERATE_EXIT:
					/*
					* 将退出标志复位
					* */
					if(null != accountActivity)
					{
						accountActivity.setIsExit(false);
					}

					if (null != accountCertificateActivity)
					{
						accountCertificateActivity.setIsExit(false);
					}

					// HomeActivity is never stored by the constructor, so it is reached through
					// the application's current-activity lookup.
					if(CrashApplication.getCurActivity() instanceof HomeActivity)
					{
						((HomeActivity) CrashApplication.getCurActivity()).setIsExit(false);
					}
					break;
				case ConstDefined.OPERATE_SERVER_ADDR_VALID:
					// msg.obj must be a ServerInfo here; any other type throws ClassCastException,
					// which the catch below logs.
					final ServerInfo serverInfo = (ServerInfo) msg.obj;
					// The server-selection screen reacts only to success; for an error code it
					// shows nothing.
					if (cuSelectActivity != null && msg.what == ErrorCode.ERROR_SUCCESS) {
						// commit() writes to disk synchronously, so the write runs on its own
						// thread to keep it off this handler's thread; the intent below is started
						// without waiting for it.
						new Thread(
								new Runnable() {
									public synchronized void run() {
										SharedPreferences preference = cuSelectActivity
												.getSharedPreferences(
														"ServerInfo.xml",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preference.edit();
										editor.putString(
												"server_url",
												serverInfo.getServerAddr());
										editor.putString(
												"server_user_name",
												serverInfo.getUserName());
										editor.putString(
												"server_pwd",
												serverInfo.getUserPwd());
										editor.putBoolean("remember_pwd",
												serverInfo.isRememberPwd());
										editor.putBoolean("auto_login",
												serverInfo.isAutoLogin());
										editor.putString(
												"desktop_connect_type",serverInfo.getServerType());
										editor.commit();

									}

								}).start();
						// The extras repeat the saved values, so IvyMainAvtivity gets the
						// credentials and orientation flags directly; finishing right after the
						// start replaces this screen with it.
						Intent intent = new Intent();
						intent.setClass(cuSelectActivity, IvyMainAvtivity.class);

						intent.putExtra("server_url", serverInfo.getServerAddr());
						intent.putExtra("server_user_name",
								serverInfo.getUserName());
						intent.putExtra("server_pwd", serverInfo.getUserPwd());
						intent.putExtra("Landscape",serverInfo.isSupportLandscape());
						intent.putExtra("Portrait",serverInfo.isSupportPortrait());
						cuSelectActivity.startActivityForResult(intent,
								AccountActivity.RC_REQUEST_JUMP_MAIN);
						cuSelectActivity.finish();
					}

					if (accountActivity != null) {
						// Each error code shows its own toast; any code not listed falls to
						// default and only the button reset after the switch runs.
						switch (msg.what) {
							case ErrorCode.ERROR_NOT_VALID_NETWORK:
								Toast.makeText(accountActivity,accountActivity.getString(R.string.unavailable_network),Toast.LENGTH_SHORT).show();
								break;

							case ErrorCode.ERROR_SERVER_CONNECT_TIMEOUT:
								// Calling equalsIgnoreCase on the literal means a null server type
								// takes the non-demo message instead of throwing.
								if ("demo".equalsIgnoreCase(serverInfo.getServerType()))
								{
									//如果是Demo类型，提示更恰当的错误
									Toast.makeText(accountActivity,
												accountActivity.getString(R.string.server_is_not_connect_demo),
												Toast.LENGTH_SHORT)
												.show();
								}
								else
								{
									Toast.makeText(accountActivity,
											accountActivity
													.getString(R.string.server_is_not_connect),
											Toast.LENGTH_SHORT)
											.show();
								}
								break;

							case ErrorCode.ERROR_SUCCESS:
								new Thread(new Runnable() {
									public synchronized void run() {
										SharedPreferences preference = accountActivity
												.getSharedPreferences(
														"ServerInfo.xml",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preference.edit();
										editor.putString("server_url",
												serverInfo.getServerAddr());
										// Demo servers never keep real credentials: login type 0
										// blanks the saved name and password, other types clear
										// SP_DATA_CERTIFICATE_NO. For other servers, login type 0
										// stores the name and password, while type 1, for example,
										// stores the user name as SP_DATA_CERTIFICATE_NO and
										// leaves server_user_name at its old value, because the
										// editor changes only the keys it puts.
										if("demo".equalsIgnoreCase(serverInfo.getServerType()))
										{

											// An unset SP_DATA_LOGIN_TYPE reads as 0 and so takes
											// the name-and-password branch.
											if(SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE",0) == 0 )
											{
												editor.putString("server_user_name", "");
												editor.putString("server_pwd", "");
											}
											else
											{
												SharePreferenceManager.setString("SP_DATA_CERTIFICATE_NO","");

											}
										}
										else
										{
											if(SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE",0) == 0 )
											{
												editor.putString("server_user_name", serverInfo.getUserName());
												editor.putString("server_pwd", serverInfo.getUserPwd());
											}
											else
											{
												SharePreferenceManager.setString("SP_DATA_CERTIFICATE_NO",serverInfo.getUserName());

											}
										}
										editor.putBoolean("remember_pwd",
												serverInfo.isRememberPwd());
										editor.putBoolean("auto_login",
												serverInfo.isAutoLogin());
										editor.putString(
												"desktop_connect_type",serverInfo.getServerType());
										editor.commit();
									}
								}).start();

								Intent intent = new Intent();
								// Only this path also hands the address to
								// ServerAddrUtil.saveToSP, and it does so on this thread before
								// the intent starts.
								ServerAddrUtil.saveToSP(serverInfo.getServerAddr());
								intent.setClass(accountActivity, IvyMainAvtivity.class);
								intent.putExtra("server_url",
										serverInfo.getServerAddr());
								intent.putExtra("server_user_name",
										serverInfo.getUserName());
								intent.putExtra("server_pwd",
										serverInfo.getUserPwd());
								intent.putExtra("Landscape",serverInfo.isSupportLandscape());
								intent.putExtra("Portrait",serverInfo.isSupportPortrait());
								accountActivity
										.startActivityForResult(
												intent,
												AccountActivity.RC_REQUEST_JUMP_MAIN);
								accountActivity.finish();
								break;

							case ErrorCode.ERROR_SERVER_ADDR_INVALID:
								Toast.makeText(
										accountActivity,
										accountActivity
												.getString(R.string.server_addr_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							case ErrorCode.ERROR_SERVER_PORT_INVALID:
								Toast.makeText(
										accountActivity,
										accountActivity
												.getString(R.string.server_port_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
						}

						// This runs after every msg.what outcome, success included. It re-enables
						// the forget link and the connect button and restores the button label, so
						// a failed attempt leaves the screen ready for another try.
						accountActivity.getmForgetTv().setClickable(true);
						accountActivity.getConnectButton().setText(accountActivity.getString(R.string.connection));
						accountActivity.getConnectButton().setClickable(true);
					}

					// Mirrors the account path above, except that there is no forget link to
					// re-enable and no ServerAddrUtil call.
					if (accountCertificateActivity != null) {
						switch (msg.what) {
							case ErrorCode.ERROR_NOT_VALID_NETWORK:
								Toast.makeText(accountCertificateActivity,accountCertificateActivity.getString(R.string.unavailable_network),Toast.LENGTH_SHORT).show();
								break;

							case ErrorCode.ERROR_SERVER_CONNECT_TIMEOUT:

								if ("demo".equalsIgnoreCase(serverInfo.getServerType()))
								{
									//如果是Demo类型，提示更恰当的错误
									Toast.makeText(accountCertificateActivity,
											accountCertificateActivity.getString(R.string.server_is_not_connect_demo),
											Toast.LENGTH_SHORT)
											.show();
								}
								else
								{
									Toast.makeText(accountCertificateActivity,
											accountCertificateActivity
													.getString(R.string.server_is_not_connect),
											Toast.LENGTH_SHORT)
											.show();
								}
								break;

							case ErrorCode.ERROR_SUCCESS:
								new Thread(new Runnable() {
									public void run() {
										SharedPreferences preference = accountCertificateActivity
												.getSharedPreferences(
														"ServerInfo.xml",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preference.edit();
										editor.putString("server_url",
												serverInfo.getServerAddr());
										// The same demo and login-type rules as the account path
										// decide which credentials are kept.
										if("demo".equalsIgnoreCase(serverInfo.getServerType()))
										{

											if(SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE",0) == 0 )
											{
												editor.putString("server_user_name", "");
												editor.putString("server_pwd", "");
											}
											else
											{
												SharePreferenceManager.setString("SP_DATA_CERTIFICATE_NO","");

											}
										}
										else
										{
											if(SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE",0) == 0 )
											{
												editor.putString("server_user_name", serverInfo.getUserName());
												editor.putString("server_pwd", serverInfo.getUserPwd());
											}
											else
											{
												SharePreferenceManager.setString("SP_DATA_CERTIFICATE_NO",serverInfo.getUserName());
											}
										}
										editor.putBoolean("remember_pwd",
												serverInfo.isRememberPwd());
										editor.putBoolean("auto_login",
												serverInfo.isAutoLogin());
										editor.putString(
												"desktop_connect_type",serverInfo.getServerType());
										editor.commit();

									}

								}).start();
								Intent intent = new Intent();
								intent.setClass(accountCertificateActivity, IvyMainAvtivity.class);
								intent.putExtra("server_url",
										serverInfo.getServerAddr());
								intent.putExtra("server_user_name",
										serverInfo.getUserName());
								intent.putExtra("server_pwd",
										serverInfo.getUserPwd());
								intent.putExtra("Landscape",serverInfo.isSupportLandscape());
								intent.putExtra("Portrait",serverInfo.isSupportPortrait());
								accountCertificateActivity
										.startActivityForResult(
												intent,
												AccountActivity.RC_REQUEST_JUMP_MAIN);
								accountCertificateActivity.finish();
								break;
							case ErrorCode.ERROR_SERVER_ADDR_INVALID:
								Toast.makeText(
										accountCertificateActivity,
										accountCertificateActivity
												.getString(R.string.server_addr_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							case ErrorCode.ERROR_SERVER_PORT_INVALID:
								Toast.makeText(
										accountCertificateActivity,
										accountCertificateActivity
												.getString(R.string.server_port_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
						}

						// As on the account screen, the connect button is restored whatever the
						// outcome.
						accountCertificateActivity.getConnectButton().setText(accountCertificateActivity.getString(R.string.connection));
						accountCertificateActivity.getConnectButton().setClickable(true);

					}
					break;


				case ConstDefined.OPERATE_CONNECT_DESKTOP_INIT:
					// A null payload skips the branch entirely; a non-WeiXunProperties payload
					// throws ClassCastException and is logged.
					WeiXunProperties weiXunProperties = (WeiXunProperties) msg.obj;
					if (weiXunProperties != null) {

						List weiXunParam = weiXunProperties.getWeiXunRunParam();
						// If getWeiXunRunParam returns null, the ArrayList copy throws
						// NullPointerException. The catch logs it and nothing is dispatched.
						List result = new ArrayList(
								weiXunParam);
						// The context stored in the properties picks the target. An
						// IvyMainAvtivity creates the client directly. The file-association and
						// desk activities forward the properties as the "params" extra with source
						// "ivyFile" and then finish. Any other context type is ignored.
						Context activityContext = weiXunProperties.GetContext();
						if (activityContext != null) {
							if (activityContext instanceof IvyMainAvtivity) {
								((IvyMainAvtivity) activityContext).createNewIvyClient(weiXunProperties);
							} else if (activityContext instanceof AssociateFileActivity) {
								AssociateFileActivity activity = ((AssociateFileActivity) activityContext);
								Intent intent = new Intent();
								intent.setClass(activity, IvyMainAvtivity.class);
								intent.putExtra("params", weiXunProperties);
								intent.putExtra("source", "ivyFile");
								activity.startActivityForResult(intent,
										AccountActivity.RC_REQUEST_JUMP_MAIN);
								activity.finish();
							} else if (activityContext instanceof DraleroDeskActivity) {
								DraleroDeskActivity activity = ((DraleroDeskActivity) activityContext);
								Intent intent = new Intent();
								intent.setClass(activity, IvyMainAvtivity.class);
								intent.putExtra("params", weiXunProperties);
								intent.putExtra("source", "ivyFile");
								activity.startActivity(intent);
								activity.finish();
							}

						}

					}
					break;
				case ConstDefined.OPERATE_NOTIFY_REDRAW:
					DesktopView addView = (DesktopView) msg.obj;

					break;

				case ConstDefined.OPERATION_CONNECT_HANDLER_V2:
					Log.e(TAG,"myhandler get OPERATION_CONNECT_HANDLER_V2 \r\n");
					// Status messages carry their own target activity, so this works even when the
					// handler was built without one; targets that are not IvyMainAvtivity are
					// dropped.
					if (msg.obj instanceof IvyStatusMsg) {
						IvyStatusMsg statusMsg = (IvyStatusMsg) msg.obj;
						if (statusMsg.m_Activity != null && statusMsg.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity ivyMainActivity = (IvyMainAvtivity) statusMsg.m_Activity;
							if (ivyMainActivity != null) {
								Log.e(TAG,statusMsg+"---send handle ivy status -- \r\n");
								ivyMainActivity.HandleIvyStatusMsg(statusMsg);
							}
						}
					}

					break;
				case ConstDefined.OPERATION_DISCONNECT_HANDLER_V2:

					// Disconnect status goes through the same HandleIvyStatusMsg entry point as
					// connect status; the status object itself tells the two apart.
					if (msg.obj != null && msg.obj instanceof IvyStatusMsg) {
						IvyStatusMsg statusMsg = (IvyStatusMsg) msg.obj;
						if (statusMsg.m_Activity != null && statusMsg.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity ivyMainActivity = (IvyMainAvtivity) statusMsg.m_Activity;
							ivyMainActivity.HandleIvyStatusMsg(statusMsg);

						}
					}

					break;

				case ConstDefined.OPERATION_LAYOUT_TITLEITEMS:

					if (msg.obj != null && msg.obj instanceof TitleItems) {
						TitleItems titleItem = (TitleItems) msg.obj;
						// Routing the call through the handler lets other threads have the title
						// layout adjusted on this handler's looper thread.
						titleItem.AdjustTitle();

					}
					break;
				// Posting the pointer here lets other threads ask for a redraw; invalidate() then
				// runs on the handler's looper thread.
				case ConstDefined.OPERATION_UPDATE_CURSOR_POINTER:{
					CursorPointer point = (CursorPointer)msg.obj;
					if(point != null)
					{
						point.invalidate();
					}
				}
				break;
				case ConstDefined.OPERATION_GET_VERSION_SUCCESS:
					// The update dialog appears only when this handler was built for a
					// MainActivity.
					if(mainActivity != null){
						// 检测升级
						AppVersionUtils.showDialogUpdate(mainActivity);
					}
					break;
				case ConstDefined.OPERATION_NOTIFY_VIRTUAL_DEVICE_LIST:
					// notifyDataSetChanged() runs here, so the list change is announced on the
					// handler's thread rather than on the thread that posted it.
					VirtualInputDeviceAdapter updateAdapter = (VirtualInputDeviceAdapter) msg.obj;
					if(updateAdapter != null)
					{
						updateAdapter.notifyDataSetChanged();
					}
					break;
				case ConstDefined.OPERATION_ACTIVE_KEYBOARD: {
					// The map holds the activity under IvyMainAvtivity's canonical class name and
					// the cursor position under "xPoint" and "yPoint". A missing coordinate
					// unboxes null and throws NullPointerException, which is logged before any
					// keyboard call.
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					if (map != null) {
						IvyMainAvtivity activity = (IvyMainAvtivity) map
								.get(IvyMainAvtivity.class.getCanonicalName());
						int cursor_x = (Integer) map.get("xPoint");
						int cursor_y = (Integer) map.get("yPoint");
						if (activity != null) {
							activity.showOrHideKeyboard(true, cursor_x,
									cursor_y);
						}
					}

				}
					break;
				case ConstDefined.OPERATION_HIDE_KEYBOARD: {
					final IvyMainAvtivity activity = (IvyMainAvtivity)msg.obj;
					if(activity != null)
					{
						// The coordinates are only meaningful when showing the keyboard, so hiding
						// passes zeros.
						activity.showOrHideKeyboard(false, 0, 0);
					}

				}
					break;
				case ConstDefined.RESET_SETTING_VALUE:
				{
					if(msg.obj instanceof SettingActivity)
					{
						SettingActivity settingActivity = (SettingActivity) msg.obj;
						if(settingActivity != null)
						{
							// The toast is shown before resetSetting() runs, so it appears even if
							// the reset then throws.
							Toast.makeText(settingActivity, settingActivity.getString(R.string.clear_data_success_str), Toast.LENGTH_SHORT).show();
							settingActivity.resetSetting();
						}
					}
				}
				break;

				case ConstDefined.OPERATION_NOTIFY_UPDATE_LIST_STATE:{
					if(msg.obj instanceof PullRefreshListView)
					{
						PullRefreshListView view = (PullRefreshListView)msg.obj;
						if(view != null)
						{
							// This returns the pull-to-refresh list to its idle state once loading
							// ends.
							view.setNoneState();
						}
					}
				}
				break;
				case ConstDefined.OPERATION_SHOW_WATERMASK:{
					if(msg.obj instanceof ShowWatermask)
					{
						ShowWatermask showmask = (ShowWatermask)msg.obj;
						// A non-null bitmap shows the watermark over the activity; a null bitmap
						// hides it. The payload switches the watermark both ways.
						if(showmask.m_Activity != null && showmask.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity ivyMainActivity = (IvyMainAvtivity) showmask.m_Activity;
							if (showmask.m_bitmap != null)
							{
								Watermark.getInstance().show(ivyMainActivity,showmask.m_bitmap);
							}
							else
							{
								Watermark.getInstance().hide(ivyMainActivity);
							}

						}
					}

				}
				break;
				case ConstDefined.OPERATION_DISCONNECT_CURRENT_DESKTOP:
					// instanceof also rejects null, so an empty payload is ignored.
					if(msg.obj instanceof IvyMainAvtivity)
					{
						((IvyMainAvtivity) msg.obj).DisconnectCurrentDesktop();
					}
				break;

				case ConstDefined.OPERATION_RELEASE_MAIN_LOOPER:{
					// This case does nothing else: the exception is the signal, which the catch
					// picks out by arg1 and rethrows.
					throw new RuntimeException("退出Lopper阻塞");
				}
				// As the last case it needs no break, and it calls a separate reconnect-info entry
				// point rather than HandleIvyStatusMsg.
				case ConstDefined.OPERATION_SHOW_RECONNECTING_INFO:
					if (msg.obj != null && msg.obj instanceof IvyStatusMsg) {
						IvyStatusMsg statusMsg = (IvyStatusMsg) msg.obj;
						if (statusMsg.m_Activity != null && statusMsg.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity ivyMainActivity = (IvyMainAvtivity) statusMsg.m_Activity;
							ivyMainActivity.HandleShowReconnectInfo(statusMsg);
						}
					}

			}
		}catch (Exception e) {
			// arg1 22 ends the message loop: its exception goes on to the loop.
			if (ConstDefined.OPERATION_RELEASE_MAIN_LOOPER == msg.arg1) {
				// Rethrowing the caught Exception compiles without a throws clause because the try
				// body throws only unchecked exceptions.
				throw e;
			}
			// Every other failure is logged with its stack trace and swallowed, so one bad message
			// does not stop later ones.
			Log.e(TAG, "handle message " + msg.arg1 + " failed", e);
		}

	}

}

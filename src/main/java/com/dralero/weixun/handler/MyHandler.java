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

public class MyHandler extends Handler implements Serializable {

	private static final String TAG = MyHandler.class.getCanonicalName();
	private transient CUSelectActivity cuSelectActivity = null;
	private transient AccountActivity accountActivity = null;
	private transient AccountCertificateActivity accountCertificateActivity = null;
	private transient MainActivity mainActivity = null;

	public MyHandler(Activity acticity) {
		if (acticity instanceof AccountActivity) {
			accountActivity = (AccountActivity) acticity;
		} else if (acticity instanceof AccountCertificateActivity) {
			accountCertificateActivity = (AccountCertificateActivity) acticity;
		}else if (acticity instanceof MainActivity){
			mainActivity = (MainActivity) acticity;
		}
		else if(acticity instanceof CUSelectActivity)
		{
			cuSelectActivity = (CUSelectActivity)acticity;
		}
	}
	public MyHandler() {}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			Log.e(TAG,"handle message "+msg.arg1);
			switch (msg.arg1) {
				case 1:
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

					if(CrashApplication.getCurActivity() instanceof HomeActivity)
					{
						((HomeActivity) CrashApplication.getCurActivity()).setIsExit(false);
					}
					break;
				case 2:
					final ServerInfo serverInfo = (ServerInfo) msg.obj;
					if (cuSelectActivity != null && msg.what == 0) {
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
						Intent intent = new Intent();
						intent.setClass(cuSelectActivity, IvyMainAvtivity.class);

						intent.putExtra("server_url", serverInfo.getServerAddr());
						intent.putExtra("server_user_name",
								serverInfo.getUserName());
						intent.putExtra("server_pwd", serverInfo.getUserPwd());
						intent.putExtra("Landscape",serverInfo.isSupportLandscape());
						intent.putExtra("Portrait",serverInfo.isSupportPortrait());
						cuSelectActivity.startActivityForResult(intent,
								1000);
						cuSelectActivity.finish();
					}

					if (accountActivity != null) {
						switch (msg.what) {
							case -6:
								Toast.makeText(accountActivity,accountActivity.getString(R.string.unavailable_network),Toast.LENGTH_SHORT).show();
								break;

							case -5:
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

							case 0:
								new Thread(new Runnable() {
									public synchronized void run() {
										SharedPreferences preference = accountActivity
												.getSharedPreferences(
														"ServerInfo.xml",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preference.edit();
										editor.putString("server_url",
												serverInfo.getServerAddr());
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
												1000);
								accountActivity.finish();
								break;

							case -2:
								Toast.makeText(
										accountActivity,
										accountActivity
												.getString(R.string.server_addr_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							case -3:
								Toast.makeText(
										accountActivity,
										accountActivity
												.getString(R.string.server_port_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
						}

						accountActivity.getmForgetTv().setClickable(true);
						accountActivity.getConnectButton().setText(accountActivity.getString(R.string.connection));
						accountActivity.getConnectButton().setClickable(true);
					}

					if (accountCertificateActivity != null) {
						switch (msg.what) {
							case -6:
								Toast.makeText(accountCertificateActivity,accountCertificateActivity.getString(R.string.unavailable_network),Toast.LENGTH_SHORT).show();
								break;

							case -5:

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

							case 0:
								new Thread(new Runnable() {
									public void run() {
										SharedPreferences preference = accountCertificateActivity
												.getSharedPreferences(
														"ServerInfo.xml",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preference.edit();
										editor.putString("server_url",
												serverInfo.getServerAddr());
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
												1000);
								accountCertificateActivity.finish();
								break;
							case -2:
								Toast.makeText(
										accountCertificateActivity,
										accountCertificateActivity
												.getString(R.string.server_addr_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							case -3:
								Toast.makeText(
										accountCertificateActivity,
										accountCertificateActivity
												.getString(R.string.server_port_is_invalid),
										Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
						}

						accountCertificateActivity.getConnectButton().setText(accountCertificateActivity.getString(R.string.connection));
						accountCertificateActivity.getConnectButton().setClickable(true);

					}
					break;


				case 3:
					WeiXunProperties m_Prop = (WeiXunProperties) msg.obj;
					if (m_Prop != null) {

						List m_WeiXunParam = m_Prop.getWeiXunRunParam();
						List m_Result = new ArrayList(
								m_WeiXunParam);
						Context m_ActivityContext = m_Prop.GetContext();
						if (m_ActivityContext != null) {
							if (m_ActivityContext instanceof IvyMainAvtivity) {
								((IvyMainAvtivity) m_ActivityContext).createNewIvyClient(m_Prop);
							} else if (m_ActivityContext instanceof AssociateFileActivity) {
								AssociateFileActivity activity = ((AssociateFileActivity) m_ActivityContext);
								Intent intent = new Intent();
								intent.setClass(activity, IvyMainAvtivity.class);
								intent.putExtra("params", m_Prop);
								intent.putExtra("source", "ivyFile");
								activity.startActivityForResult(intent,
										1000);
								activity.finish();
							} else if (m_ActivityContext instanceof DraleroDeskActivity) {
								DraleroDeskActivity activity = ((DraleroDeskActivity) m_ActivityContext);
								Intent intent = new Intent();
								intent.setClass(activity, IvyMainAvtivity.class);
								intent.putExtra("params", m_Prop);
								intent.putExtra("source", "ivyFile");
								activity.startActivity(intent);
								activity.finish();
							}

						}

					}
					break;
				case 4:
					DesktopView addView = (DesktopView) msg.obj;

					break;

				case 8:
					Log.e(TAG,"myhandler get OPERATION_CONNECT_HANDLER_V2 \r\n");
					if (msg.obj instanceof IvyStatusMsg) {
						IvyStatusMsg statusMsg = (IvyStatusMsg) msg.obj;
						if (statusMsg.m_Activity != null && statusMsg.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity mainActivity = (IvyMainAvtivity) statusMsg.m_Activity;
							if (mainActivity != null) {
								Log.e(TAG,statusMsg+"---send handle ivy status -- \r\n");
								mainActivity.HandleIvyStatusMsg(statusMsg);
							}
						}
					}

					break;
				case 9:

					if (msg.obj != null && msg.obj instanceof IvyStatusMsg) {
						IvyStatusMsg statusMsg = (IvyStatusMsg) msg.obj;
						if (statusMsg.m_Activity != null && statusMsg.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity mainActivity = (IvyMainAvtivity) statusMsg.m_Activity;
							mainActivity.HandleIvyStatusMsg(statusMsg);

						}
					}

					break;

				case 10:

					if (msg.obj != null && msg.obj instanceof TitleItems) {
						TitleItems titleItem = (TitleItems) msg.obj;
						titleItem.AdjustTitle();

					}
					break;
				case 11:{
					CursorPointer point = (CursorPointer)msg.obj;
					if(point != null)
					{
						point.invalidate();
					}
				}
				break;
				case 12:
					if(mainActivity != null){
						// 检测升级
						AppVersionUtils.showDialogUpdate(mainActivity);
					}
					break;
				case 13:
					VirtualInputDeviceAdapter updateAdapter = (VirtualInputDeviceAdapter) msg.obj;
					if(updateAdapter != null)
					{
						updateAdapter.notifyDataSetChanged();
					}
					break;
				case 15: {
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
				case 16: {
					final IvyMainAvtivity activity = (IvyMainAvtivity)msg.obj;
					if(activity != null)
					{
						activity.showOrHideKeyboard(false, 0, 0);
					}

				}
					break;
				case 17:
				{
					if(msg.obj instanceof SettingActivity)
					{
						SettingActivity settingActivity = (SettingActivity) msg.obj;
						if(settingActivity != null)
						{
							Toast.makeText(settingActivity, settingActivity.getString(R.string.clear_data_success_str), Toast.LENGTH_SHORT).show();
							settingActivity.resetSetting();
						}
					}
				}
				break;

				case 19:{
					if(msg.obj instanceof PullRefreshListView)
					{
						PullRefreshListView view = (PullRefreshListView)msg.obj;
						if(view != null)
						{
							view.setNoneState();
						}
					}
				}
				break;
				case 20:{
					if(msg.obj instanceof ShowWatermask)
					{
						ShowWatermask showmask = (ShowWatermask)msg.obj;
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
				case 21:
					if(msg.obj instanceof IvyMainAvtivity)
					{
						((IvyMainAvtivity) msg.obj).DisconnectCurrentDesktop();
					}
				break;

				case 22:{
					throw new RuntimeException("退出Lopper阻塞");
				}
				case 23:
					if (msg.obj != null && msg.obj instanceof IvyStatusMsg) {
						IvyStatusMsg statusMsg = (IvyStatusMsg) msg.obj;
						if (statusMsg.m_Activity != null && statusMsg.m_Activity instanceof IvyMainAvtivity)
						{
							IvyMainAvtivity mainActivity = (IvyMainAvtivity) statusMsg.m_Activity;
							mainActivity.HandleShowReconnectInfo(statusMsg);
						}
					}

			}
		}catch (Exception e) {
			// arg1 22 ends the message loop: its exception goes on to the loop.
			if (22 == msg.arg1) {
				throw e;
			}
			Log.e(TAG, "handle message " + msg.arg1 + " failed", e);
		}

	}

}

/*
 * Holds the app-wide client settings as one lazily created instance, loaded from the private
 * preferences file GlobalSetting.xml. The first getInstance call builds the object and runs
 * initValue, which reads each setting under its public key constant and falls back to a built-in
 * default when the key is absent. Later calls return the same object and ignore their Context.
 * Getters and setters work only on the in-memory fields, and nothing in this class writes back to
 * the preferences, so resetGlobalSetting rereads the file and replaces unsaved changes. Two
 * settings also depend on CommonUtils.CheckIsPhone for the application context from
 * CrashApplication.
 */
package com.dralero.weixun.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.LogLevel;
import com.dralero.weixun.util.CommonUtils;

import java.io.Serializable;

/**
 * 全局属性
 * 
 */
public class GlobalSetting implements Serializable {

	/**
	 * Fixed version id for Java serialization; the static instance field below is not part of the
	 * serialized state.
	 */
	private static final long serialVersionUID = -561191453294228337L;
    static public int MAX_SUPPOR_DESKTOP_NUM = 4;
	
	// 是否启用硬解码
	public static final String IS_HARDWARE_DECODER = "isHardwareDecoder";
	// 当前键盘皮肤
	public static final String KEYBOARD_THEME = "keyboardTheme";
	// 屏幕显示比率
	public static final String DISPLAY_RESOLUTION_MODEL = "displayResolutionModel";
	// 远程操作方式
	public static final String POINTER_OPERATION_MODEL = "pointerOperationModel";
	// 是否打开磁盘映射
	public static final String DISK_AUTO_REDIRECT = "diskAutoRedirect";
	// 磁盘映射是否只读
	public static final String DISK_READONLY = "diskReadonly";
	// 是否打开日志记录功能
	public static final String WRITE_LOG_FILE = "writeLogFile";
	// 日志级别
	public static final String LOG_LEVEL = "logLevel";
	// 服务器地址直连登陆调试模式
	public static final String DEBUG_IP_DIRECT_CONNECT = "debugIpDirectConnect";
	// 服务器地址直连登陆调试模式服务器IP
	public static final String DEBUG_IP_VALUE = "debugIpValue";
	// 用户名
	public static final String DEBUG_USER_NAME = "debugUserName";
	// 密码
	public static final String DEBUG_PASSWORD = "debugPassword";
	// 域
	public static final String DEBUG_DOMAIN = "debugDomain";
	// 手势滑动速度
	public static final String GESTURE_SCROLL_SPEED = "gesture_scroll_speed";

	// 菜单栏主题
	public static final String DESKTOP_MENU_THEME = "desktop_menu_theme";

	// 键盘类型
	public static final String KEYBOARD_TYPE = "keyboard_type";

	// 自动弹出软键盘
	public static final String AUTO_SHOW_KEYBOARD = "auto_show_keyboard";

	// 是否显示操作提示
	public static final String OPERATION_TIPS = "operationTips";

	// 是否显示FPS
	public static final String SHOW_FPS = "showfps";
	// 是否启用多显功能
	public static final String ENABLE_MULTI_MONITOR = "enable_multi_monitor";
	// 是否开启四角功能
	public static final String IS_SCREEN_CORNER = "IS_SCREEN_CORNER";
	// 是否开启扩屏功能
	public static final String IS_SCREEN_EXTERN = "IS_SCREEN_EXTERN";
	//是否开启mjpg_h264
	public static final String IS_SCREEN_MJPG = "IS_SCREEN_MJPG";
	// 是否记住密码
	public static final String IS_REMBER_PWD = "IS_REMBER_PWD";

	// 是否启用硬解码
	private boolean isHardwareDecoder = false;
	// 当前键盘皮肤
	private int m_curKeyboardTheme = 0;
	// 屏幕显示比率
	private int m_displayResolutionModel = 0;
	// 远程操作方式
	private int m_pointerOperationModel = 1;
	// 是否打开磁盘映射
	private boolean m_diskAutoRedirect = true;
	// 磁盘映射是否只读
	private boolean m_diskReadonly = true;
	// 是否打开日志记录功能
	private boolean m_isWriteLogFile = false;
	// 日志级别
	private LogLevel m_curLogLevel = LogLevel.VERBOSE;
	// 服务器地址直连登陆调试模式
	private boolean m_isDebugIpDirectConnect = false;
	// 服务器地址直连登陆调试模式服务器IP
	private String m_debugIp = null;
	// 用户名
	private String m_debugUserName = null;
	// 密码
	private String m_debugPwd = null;
	// 域
	private String m_debugDomain = null;
	// 是否显示操作提示
	private boolean m_showOperationTips = true;
	// 手势滑动速度
	private int m_gestureScrollSpeed = 2;

	// 菜单栏主题
	private int m_desktopMenuTheme = 2;

	// 键盘类型
	private int m_keyboardType = 1;

	// 是否自动弹出软键盘
	private boolean m_isAutoShowKeyboard = false;

	// 是否显示FPS
	private boolean m_bShowFps = false;

	// 是否启用多显
	private boolean m_bEnableMultiMonitor = false;

	//是否启用四角
	private boolean m_isScreenCorner = false;

	//是否启用扩屏
	private boolean m_isScreenExtern = true;

	//摄像头采用mjpg
	private boolean m_CameraMJPG = true;

	//是否记住密码
	private boolean m_isRember_pwd = false;

	/**
	 * Shared instance; volatile so that a thread passing the unlocked null check in getInstance
	 * sees a fully built object, not one still inside initValue.
	 */
	private static volatile GlobalSetting mGlobalSetting;

	private GlobalSetting() {

	}

	/**
	 * Loads every setting from preferences at construction, so the singleton is never handed out
	 * with only the field initializer values.
	 */
	private GlobalSetting(Context context) {
		initValue(context);
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check under the class lock stops two threads that both saw null from each building
	 * one. The Context matters only on the first call, and it must be non-null then because
	 * initValue calls getSharedPreferences on it.
	 */
	public static GlobalSetting getInstance(Context context) {
		if (mGlobalSetting == null) {
			synchronized (GlobalSetting.class) {
				if (mGlobalSetting == null) {
					mGlobalSetting = new GlobalSetting(context);
				}
			}
		}
		return mGlobalSetting;
	}

	public boolean getEnableMultiMonitor(){ return m_bEnableMultiMonitor;}
	public boolean isScreenCorner(){return m_isScreenCorner;}
	public boolean isScreenExtern(){return m_isScreenExtern;}
	/**
	 * Backed by the IS_SCREEN_MJPG key, true when that key is absent.
	 */
	public boolean isM_CameraMJPG(){return m_CameraMJPG;}
	
	/**
	 * Backed by IS_HARDWARE_DECODER; initValue makes it true when the key is absent.
	 */
	public boolean getIsHardwareDecoder() {
		return isHardwareDecoder;
	}

	public void setIsHardwareDecoder(boolean isHardwareDecoder) {
		this.isHardwareDecoder = isHardwareDecoder;
	}
	
	public boolean GetShowFps(){
	    return m_bShowFps;
	}

	/**
	 * 判断是否启动记住密码功能
	 * @return
     */
	public  boolean  isM_isRember_pwd(){ return  m_isRember_pwd;}

	/**
	 * 设置是否启动记住密码的功能
	 * @param isRember_pwd
     */
	public  void  setM_isRember_pwd(boolean isRember_pwd){
		this.m_isRember_pwd = isRember_pwd;
	}
	public void SetShowFps(boolean bShow){
	    m_bShowFps = bShow;
	}
	
	public int getCurKeyboardTheme() {
		return m_curKeyboardTheme;
	}

	public void setCurKeyboardTheme(int curKeyboardTheme) {
		this.m_curKeyboardTheme = curKeyboardTheme;
	}

	public int getDisplayResolutionModel() {
		return m_displayResolutionModel;
	}

	public void setDisplayResolutionModel(int displayResolutionModel) {
		this.m_displayResolutionModel = displayResolutionModel;
	}

	public int getPointerOperationModel() {
		return m_pointerOperationModel;
	}

	public void setPointerOperationModel(int pointerOperationModel) {
		this.m_pointerOperationModel = pointerOperationModel;
	}

	public boolean getDiskAutoRedirect() {
		return m_diskAutoRedirect;
	}

	public void setDiskAutoRedirect(boolean diskAutoRedirect) {
		this.m_diskAutoRedirect = diskAutoRedirect;
	}

	public boolean getDiskReadonly() {
		return m_diskReadonly;
	}

	public void setDiskReadonly(boolean diskReadonly) {
		this.m_diskReadonly = diskReadonly;
	}

	public boolean getIsWriteLogFile() {
		return m_isWriteLogFile;
	}

	/**
	 * Kept as a LogLevel; initValue converts the stored int through LogLevel.getLogLevel.
	 */
	public LogLevel getCurLogLevel() {
		return m_curLogLevel;
	}

	public void setIsWriteLogFile(boolean isWriteLogFile) {
		this.m_isWriteLogFile = isWriteLogFile;
	}

	public void setCurLogLevel(LogLevel curLogLevel) {
		this.m_curLogLevel = curLogLevel;
	}

	public boolean getIsDebugIpDirectConnect() {
		return m_isDebugIpDirectConnect;
	}

	public void setIsDebugIpDirectConnect(boolean isDebugIpDirectConnect) {
		this.m_isDebugIpDirectConnect = isDebugIpDirectConnect;
	}

	public String getDebugIp() {
		return m_debugIp;
	}

	public void setDebugIp(String debugIp) {
		this.m_debugIp = debugIp;
	}

	public String getDebugUserName() {
		return m_debugUserName;
	}

	public void setDebugUserName(String debugUserName) {
		this.m_debugUserName = debugUserName;
	}

	public String getDebugPwd() {
		return m_debugPwd;
	}

	public void setDebugPwd(String debugPwd) {
		this.m_debugPwd = debugPwd;
	}

	public String getDebugDomain() {
		return m_debugDomain;
	}

	public void setDebugDomain(String debugDomain) {
		this.m_debugDomain = debugDomain;
	}

	/**
	 * Returns false whenever CheckIsPhone reports false for the application context, whatever was
	 * loaded or set; the stored flag, default true, applies only when it reports true. The setter
	 * has no such check, so a value set on such a device is kept but not reported.
	 */
	public boolean getShowOperationTips() {
		
		if (!CommonUtils.CheckIsPhone(CrashApplication.getContext())) {
			return false;
		}
		
		return m_showOperationTips;
	}

	public void setShowOperationTips(boolean showOperationTips) {
		this.m_showOperationTips = showOperationTips;
	}

	public int getGestureScrollSpeed() {
		return m_gestureScrollSpeed;
	}

	/**
	 * No range check is made; initValue's default is 2.
	 */
	public void setGestureScrollSpeed(int gestureScrollSpeed) {
		this.m_gestureScrollSpeed = gestureScrollSpeed;
	}

	public int getDesktopMenuTheme() {
		return m_desktopMenuTheme;
	}

	public void setDesktopMenuTheme(int desktopMenuTheme) {
		this.m_desktopMenuTheme = desktopMenuTheme;
	}

	/**
	 * Logs on every read: 2 is logged as the custom keyboard and any other value as the system
	 * keyboard. The value is returned unchanged; initValue's default is 2.
	 */
	public int getKeyboardType() {
		if (2==m_keyboardType){
			Log.i("TAG","设置的键盘类型：获取设置成了自定义的");
		}else{
			Log.i("TAG","设置的键盘类型：获取设置成了系统的");
		}
		return m_keyboardType;
	}

	/**
	 * Same split as the getter, 2 logged as custom and everything else as system; any int is
	 * stored without a range check.
	 */
	public void setKeyboardType(int keyboardType) {
		if (2==keyboardType){
			Log.i("TAG","设置的键盘类型：设置成了自定义的");
		}else{
			Log.i("TAG","设置的键盘类型：设置成了系统的");
		}
		this.m_keyboardType = keyboardType;
	}

	public boolean getIsAutoShowKeyboard() {
		return m_isAutoShowKeyboard;
	}

	public void setIsAutoShowKeyboard(boolean isAutoShowKeyboard) {
		this.m_isAutoShowKeyboard = isAutoShowKeyboard;
	}

	/**
	 * Rereads GlobalSetting.xml into this same instance, so every holder of the singleton sees the
	 * reloaded values; in-memory changes not written to the file elsewhere are lost.
	 */
	public void resetGlobalSetting(Context context) {
		initValue(context);
	}

	/**
	 * Overwrites each field from preferences, using the second argument of each read as the
	 * default; the field initializers only show until this runs. Example: with an empty file the
	 * hardware decoder flag becomes true and the keyboard theme 1, although their initializers are
	 * false and 0.
	 */
	private void initValue(Context context) {
		SharedPreferences sp = context.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE);

		if (null != sp) {
			isHardwareDecoder = sp.getBoolean(IS_HARDWARE_DECODER, true);// 默认开启
			m_curKeyboardTheme = sp.getInt(KEYBOARD_THEME, 1);// 默认普通
			m_displayResolutionModel = sp.getInt(DISPLAY_RESOLUTION_MODEL, 1);// 默认是常规
			m_pointerOperationModel = sp.getInt(POINTER_OPERATION_MODEL, 1);// 默认是鼠标操作模式
			m_diskAutoRedirect = sp.getBoolean(DISK_AUTO_REDIRECT, true);// 默认启动
			m_diskReadonly = sp.getBoolean(DISK_READONLY, false);// 默认非只读
			m_isWriteLogFile = sp.getBoolean(WRITE_LOG_FILE, false);// 默认关闭
			// Stored as an int and mapped back through LogLevel.getLogLevel; when absent, the
			// CLOSE level's value is used, so logging starts at CLOSE rather than the VERBOSE
			// initializer.
			m_curLogLevel = LogLevel.getLogLevel(sp.getInt(LOG_LEVEL, LogLevel.CLOSE.getValue()));
			m_isDebugIpDirectConnect = sp.getBoolean(DEBUG_IP_DIRECT_CONNECT, false);
			// The four debug strings are read only while the direct-connect flag is true, and then
			// default to empty strings. When it is false they keep their current values: null
			// after the first load, or whatever an earlier load or setter left when called from
			// resetGlobalSetting.
			if (m_isDebugIpDirectConnect) {
				m_debugIp = sp.getString(DEBUG_IP_VALUE, "");
				m_debugUserName = sp.getString(DEBUG_USER_NAME, "");
				m_debugPwd = sp.getString(DEBUG_PASSWORD, "");
				m_debugDomain = sp.getString(DEBUG_DOMAIN, "");
			}
			m_showOperationTips = sp.getBoolean(OPERATION_TIPS, true);
			m_gestureScrollSpeed = sp.getInt(GESTURE_SCROLL_SPEED, 2);
			m_desktopMenuTheme = sp.getInt(DESKTOP_MENU_THEME, 2);
			m_keyboardType = sp.getInt(KEYBOARD_TYPE, 2);
			m_isAutoShowKeyboard = sp.getBoolean(AUTO_SHOW_KEYBOARD, false);
			m_bShowFps = sp.getBoolean(SHOW_FPS, false);
			m_bEnableMultiMonitor = sp.getBoolean(ENABLE_MULTI_MONITOR, false);
			m_isScreenCorner = sp.getBoolean(IS_SCREEN_CORNER,false);
			m_isScreenExtern = sp.getBoolean(IS_SCREEN_EXTERN,true);
			// The camera MJPG flag is stored under the IS_SCREEN_MJPG key.
			m_CameraMJPG = sp.getBoolean(IS_SCREEN_MJPG,true);
			m_isRember_pwd = sp.getBoolean(IS_REMBER_PWD,false);

		} else {
			// Fallback when there is no preferences object: the same defaults as the reads above,
			// except the hardware decoder, which is off here; the debug strings are left
			// untouched.
			isHardwareDecoder = false;
			m_curKeyboardTheme = 1;// 默认普通
			m_displayResolutionModel = 1;// 默认常规
			m_pointerOperationModel = 1;// 默认是鼠标操作模式
			m_diskAutoRedirect = true;// 默认启动
			m_diskReadonly = false;// 默认非只读
			m_isWriteLogFile = false;// 默认关闭
			m_curLogLevel = LogLevel.CLOSE;
			m_isDebugIpDirectConnect = false;
			m_showOperationTips = true;
			m_gestureScrollSpeed = 2;
			m_desktopMenuTheme = 2;
			m_keyboardType = 2;
			m_isAutoShowKeyboard = false;
			m_bShowFps = false;
			m_bEnableMultiMonitor = false;
			m_isScreenCorner = false;
			m_isScreenExtern = true;
			m_CameraMJPG = true;
			m_isRember_pwd = false;
		}

	}

	@Override
	public String toString() {
		// Lists every field, the debug password included.
		return "GlobalSetting{" +
				"isHardwareDecoder=" + isHardwareDecoder +
				", m_curKeyboardTheme=" + m_curKeyboardTheme +
				", m_displayResolutionModel=" + m_displayResolutionModel +
				", m_pointerOperationModel=" + m_pointerOperationModel +
				", m_diskAutoRedirect=" + m_diskAutoRedirect +
				", m_diskReadonly=" + m_diskReadonly +
				", m_isWriteLogFile=" + m_isWriteLogFile +
				", m_curLogLevel=" + m_curLogLevel +
				", m_isDebugIpDirectConnect=" + m_isDebugIpDirectConnect +
				", m_debugIp='" + m_debugIp + '\'' +
				", m_debugUserName='" + m_debugUserName + '\'' +
				", m_debugPwd='" + m_debugPwd + '\'' +
				", m_debugDomain='" + m_debugDomain + '\'' +
				", m_showOperationTips=" + m_showOperationTips +
				", m_gestureScrollSpeed=" + m_gestureScrollSpeed +
				", m_desktopMenuTheme=" + m_desktopMenuTheme +
				", m_keyboardType=" + m_keyboardType +
				", m_isAutoShowKeyboard=" + m_isAutoShowKeyboard +
				", m_bShowFps=" + m_bShowFps +
				", m_bEnableMultiMonitor=" + m_bEnableMultiMonitor +
				", m_isScreenCorner=" + m_isScreenCorner +
				", m_isScreenExtern=" + m_isScreenExtern +
				", m_CameraMJPG=" + m_CameraMJPG +
				", m_isRember_pwd=" + m_isRember_pwd +
				'}';
	}

	/**
	 * Where CheckIsPhone returns true the flag is forced to false and the argument is ignored;
	 * elsewhere it is stored as given. initValue does not apply this check, so a true value loaded
	 * from preferences stays until this setter runs.
	 */
	public void SetEnableMultiMonitor(boolean bEnable){
		if (CommonUtils.CheckIsPhone(CrashApplication.getContext())) {
			m_bEnableMultiMonitor = false;
		}
		else {
			m_bEnableMultiMonitor = bEnable;
		}
	}

	public void SetScreenCorner(boolean bEnable){
		m_isScreenCorner = bEnable;
	}

	public void SetScreenExtern(boolean bEnable){
		m_isScreenExtern = bEnable;
	}

	public void SetCameraMJPG(boolean bEnable){
		m_CameraMJPG = bEnable;
	}

}

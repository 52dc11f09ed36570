/*
 * Plain holder for one server entry: address, description, user name, password, domain, auto-login
 * and remember-password flags, a desktop type string and two orientation support flags. No field
 * is validated or derived, and each accessor reads or writes one field directly.
 */
package com.dralero.weixun.bean;

/**
 * 服务器信息
 * 
 */
public class ServerInfo {
	private String serverAddr;// 服务器地址
	private String serverDesc;// 服务器描述
	private String userName;// 用户名
	private String userPwd;//用户密码
	private String domain;// 域名或者组织
	private boolean autoLogin;// 是否自动登录
	private boolean rememberPwd;// 是否记住密码
	private String serverType;// 桌面类型
	/**
	 * Both orientation flags start false and change only through setIsSupportLandscape and
	 * setIsSupportPortrait.
	 */
	private boolean isSupportLandscape = false;
	private boolean isSupportPortrait = false;
	
	/**
	 * Leaves every string null and every flag false.
	 */
	public ServerInfo() {
		
	}

	/**
	 * Sets the eight connection fields as given, with no null or empty checks; the orientation
	 * flags keep their false start value.
	 */
	public ServerInfo(String serverAddr,String serverDesc,String userName,String userPwd,String domain,boolean autoLogin,boolean  rememberPwd,String serverType) {
		this.serverAddr = serverAddr;
		this.serverDesc = serverDesc;
		this.userName = userName;
		this.userPwd = userPwd;
		this.domain = domain;
		this.autoLogin = autoLogin;
		this.rememberPwd = rememberPwd;
		this.serverType = serverType;
	}

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public String getServerDesc() {
		return serverDesc;
	}

	public void setServerDesc(String serverDesc) {
		this.serverDesc = serverDesc;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isRememberPwd() {
		return rememberPwd;
	}

	public void setRememberPwd(boolean rememberPwd) {
		this.rememberPwd = rememberPwd;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public boolean isSupportLandscape() {
		return isSupportLandscape;
	}

	public boolean isSupportPortrait() {
		return isSupportPortrait;
	}

	public void setIsSupportLandscape(boolean isSupport) {
		this.isSupportLandscape = isSupport;
	}

	public void setIsSupportPortrait(boolean isSupport) {
		this.isSupportPortrait = isSupport;
	}

	@Override
	public String toString() {
		// Lists every field, the password included.
		return "ServerInfo [serverAddr=" + serverAddr + ", serverDesc="
				+ serverDesc + ", userName=" + userName + ", userPwd="
				+ userPwd + ", domain=" + domain + ", autoLogin=" + autoLogin
				+ ", rememberPwd=" + rememberPwd + ", serverType=" + serverType
				+ ", isSupportLandscape=" + isSupportLandscape + ", isSupportPortrait=" + isSupportPortrait + "]";
	}
}

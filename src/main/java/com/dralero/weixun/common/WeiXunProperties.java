/*
 * Holds the key/value settings read from a launch file and turns them into the argument list for
 * the XClient_real_android remote desktop client. LoadData replaces the loaded Properties.
 * getWeiXunRunParam then either builds a debug list from GlobalSetting, or calls getAllConfig to
 * copy every key into string fields, emits options from them, and calls getExtraConfig to fill
 * quality defaults before the trailing options and host address. The fields are shared state
 * rewritten by each build, so the getters report what the last build or getUnicomCustomLoginUrl
 * call stored and are null before either runs. The Context is transient and must be set again with
 * setContext after deserialization.
 */
package com.dralero.weixun.common;

import android.content.Context;
import android.util.Base64;

import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.log.LogLevel;
import com.dralero.weixun.log.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WeiXunProperties implements Serializable
{
	private static final long serialVersionUID = -3319277218245202390L;
	private transient Context m_Context;
    
    // 连接大屏需要的用户名
    private String userName = null;
    
    /**
     * Each of these constants is the key under which the matching field is read from the loaded
     * Properties, in getAllConfig or getUnicomCustomLoginUrl.
     */
    final static public String USER_NAME = "username";
    // 连接大屏需要的密码
    private String userPass = null;
    final static public String USER_PASS = "userpass";
    
    private String unionpassword = null;
    final static public String UNION_PASSWORD = "unionpassword";

    // 连接大屏需要的域名
    private String userDomain = null;
    final static public String USER_DOMAIN = "userdomain";
    
    // 大屏名称
    private String title = null;
    final static public String TITLE = "title";
    
    // token
    private String token = null;
    final static public String TOKEN = "token";
    
    // 协议
    private String protocol = null;
    final static public String PROTOCOL = "protocol";
    
    // 大屏IP
    private String ip = null;
    final static public String IP = "ip";
    
    /**
     * ipV6 is sent as an extra ipv6= option, while ip stays the positional host.
     */
    private String ipV6 = null;
    final static public String IPV6 = "ipv6";
    
    // 大屏id
    private String desktopId = null;
    final static public String DESKTOP_ID = "desktopId";
    
    //桌面使用的图片质量
    private String imageQuality = null;
    final static public String IMAGE_QUALITY = "imageQuality";
    
    // 连接超级跳板需要的密码
    private String password = null;
    /**
     * password, address, port and account configure the jump server and are sent as ProxyPwd,
     * ProxyIp, ProxyPort and ProxyUser.
     */
    final static public String PASSWORD = "password";
    
    // 连接超级跳板地址
    private String address = null;
    final static public String ADDRESS = "address";
    private String port = null;
    final static public String PORT = "port";
    
    // 连接超级跳板需要的用户名
    private String account = null;
    final static public String ACCOUNT = "account";
    
    // 初步配置，还是提取出来吧
    private String color = null;
    final static public String COLOR = "color";
    
    private String background = null;
    final static public String BACKGROUND = "background";
    
    private String audio = null;
    final static public String AUDIO = "audio";
    
    private String drag = null;
    final static public String DRAG = "drag";
    
    private String mixQuality = null;
    final static public String MIX_QUALITY = "mixQuality";
    
    private String animation = null;
    final static public String ANIMATION = "animation";
    
    // 是否启用分离器
    private String sep = null;
    final static public String SEP = "sep";
    // 代理服务器
    private String proxyServer = null;
    /**
     * When proxyServer is set, it replaces the four jump-server options.
     */
    final static public String PROXY_SERVER = "proxyserver";
    
    /**
     * getExtraConfig resets these three to 0, 1 and 0 on every build before they are tested. A
     * hideTitle of 2 adds -w, a doubleDisplay of 2 adds -M, and a non-zero audioDisable adds
     * AudioDisable.
     */
    private int hideTitle = 0;
    
    private int doubleDisplay = 1;
    private int audioDisable = 0;
    
    /**
     * These flags record whether the first pass emitted a valid ImageQuality or MixQuality.
     * getAllConfig clears them, and getExtraConfig and the later default options read them, so
     * each quality option is emitted only once.
     */
    private boolean isSetMixQuality = false;
    private boolean isSetQuality = false;
    
    // 独立应用参数
    private String remoteApp = null;
    final static public String REMOTE_APP = "remoteapp";
    private String appWorkDir = null;
    final static public String APP_WORK_DIR = "appworkpath";
    
    // 延迟注销参数
    private String delayLogout = null;
    private String delayLogoutTime = null;
    final static public String DELAY_LOGOUT = "delayLogout";
    final static public String DELAY_LOGOUT_TIME = "delayLogoutTime";
    
    // 需要VDI传的参数
    private String isVdi = null;
    final static public String IS_VDI = "vdi";
    private String appId = null;
    final static public String APP_ID = "appId";
    
    // 是否以独立应用方式启动
    private boolean mIsRemoteApp = false;
    
    //Citrix remote app 启动需要
    private String mLaunchReference = null;
    final static public String LAUNCH_REFERENCE = "launchReference";
    
    private String isSecure = null;
    final static public String IS_SECURE = "isSecure";
    private String userId = null;
    final static public String USER_ID = "userId";
    
    private String isPolarBg = null;
    final static public String IS_POLAR_BG = "isPolarBg";
    private String waterMarkPath = null;
    final static public String WATER_MARK_PATH = "waterMarkPath";
    
    // 帧率
    private String frameRate = null;
    final static public String FRAME_RATE = "frameRate";
    
    // 断开连接策略
    private String disconnectedPolicy = null;
    final static public String DISCONNECTED_POLICY = "disconnectedPolicy";
    
    // 定制登录传过来的token和url
    private String userToken = null;
    final static public String USER_TOKEN = "user_token";
    private String customLoginInfo = null;
    final static public String CUSTOM_LOGIN_INFO = "customLoginInfo";
    
    private String clientIP = null;
    final static public String CLIENT_IP = "clientip";
    
    private GlobalSetting mGlobalSetting = null;
    
    private static final String TAG = WeiXunProperties.class.getCanonicalName();
    
    // 存储了从微讯文件加载过来的基本信息
    private Properties properties;

    public WeiXunProperties(Context context)
    {
        // The Properties object is created once here and refilled by each LoadData. GlobalSetting
        // supplies the log level, multi-monitor flag and debug connection values consulted when
        // arguments are built.
        properties = new Properties();
        mGlobalSetting = GlobalSetting.getInstance(context);
        m_Context = context;
    }
    
    public Context GetContext()
    {
    	return m_Context;
    }
    
    public void setContext(Context ctx)
    {
    	m_Context = ctx;
    }
    
    /**
     * Clearing first keeps keys from an earlier file from leaking into this one.
     * Properties.load(InputStream) decodes the bytes as ISO 8859-1. On IOException the method
     * returns false, and whatever keys were read before the failure stay loaded.
     */
    public boolean LoadData(InputStream inputStream)
    {
        // 清空数据后加载数据
        properties.clear();
        
        try
        {
            properties.load(inputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Same as the stream overload, but decoding follows the reader's own character encoding, so
     * values outside ISO 8859-1 can be read.
     */
    public boolean LoadData(InputStreamReader inputStreamReader)
    {
        // 清空数据后加载数据
        properties.clear();
        
        try
        {
            properties.load(inputStreamReader);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds the client's argument list: the program name first, then option flags with each -F
     * followed by one key=value pair, and the host IP last. An empty list means the file lacked a
     * title or IP and nothing should be launched.
     */
    public List<String> getWeiXunRunParam()
    {
        // 如果开启了调试模式
        if (mGlobalSetting.getCurLogLevel().getValue() != LogLevel.CLOSE.getValue())
        {
            // 如果打开了调试功能
            if (mGlobalSetting.getIsDebugIpDirectConnect())
            {
                // 如果填写了特定ip，并且该ip不为空
                if (mGlobalSetting.getDebugIp() != null && !mGlobalSetting.getDebugIp().isEmpty())
                {
                    // 如果用户名不为空
                    if (mGlobalSetting.getDebugUserName() != null && !mGlobalSetting.getDebugUserName().isEmpty())
                    {
                        // The debug list is used only when logging is not CLOSE, direct debug
                        // connection is enabled, and both the debug IP and the debug user name are
                        // non-empty; otherwise the file's values are used.
                        return getWeiXunRunParamForDebug();
                    }
                }
            }
        }
        
        List<String> list = new ArrayList<String>();
        boolean isHasToken = false;
        boolean isHasDomain = false;
        // getAllConfig must run before the checks below. It assigns every field from the
        // Properties with an empty-string default, so none of the isEmpty calls meets null. Title
        // is checked before IP, and either one empty ends the build before any option is added.
        getAllConfig();
        
        // 如果什么都没有，返回空列表
        if (title.isEmpty())
        {
            return list;
        }
        
        if (ip.isEmpty())
        {
            return list;
        }
        
        if (token.isEmpty())
        {
            MyLog.d(TAG, "User token is not exist.");
        }
        else
        {
            isHasToken = true;
        }
        
        // Without a token the client logs in with user name and password. The password has already
        // fallen back to unionpassword in getAllConfig.
        if (!isHasToken)
        {
            if (userName.isEmpty())
            {
                userName = "";
            }
            
            if (userPass.isEmpty() && !unionpassword.isEmpty())
            {
                // 如果密码为空但统一密码不为空，则使用统一密码登录
                userPass = unionpassword;
            }
            
            if (!userDomain.isEmpty())
            {
                isHasDomain = true;
            }
        }
        
        // 启动大屏，应用名称固定
        list.add("XClient_real_android");
        
        // 打开全屏显示
        if (mGlobalSetting.getEnableMultiMonitor())
        {
            // The program name goes first, as argv[0] would, then -M replaces -f when
            // multi-monitor is enabled in GlobalSetting.
            list.add("-M");
        }
        else
        {
            list.add("-f");
        }
        
        // 如果存在token
        if (isHasToken)
        {
            // A token login sends -F Token=<token> and skips -u, -p and -d entirely; for example,
            // token=abc yields "-F", "Token=abc".
            list.add("-F");
            list.add("Token=" + token);
        }
        else
        {
            list.add("-u");
            list.add(userName);
            list.add("-p");
            list.add(userPass);
            
            // 如果存在域名
            if (isHasDomain)
            {
                list.add("-d");
                list.add(userDomain);
            }
        }
        
        // 支持独立应用
        if (!remoteApp.isEmpty())
        {
            // Either a RemoteApp name or a LaunchReference marks the session as a remote app for
            // isRemoteApp, and both may be sent together; for example, remoteapp=calc adds "-F",
            // "RemoteApp=calc".
            mIsRemoteApp = true;
            list.add("-F");
            list.add("RemoteApp=" + remoteApp);
        }
        
        if (!mLaunchReference.isEmpty())
        {
            mIsRemoteApp = true;
            list.add("-F");
            list.add("LaunchReference=" + mLaunchReference);
        }
        
        if (!appWorkDir.isEmpty())
        {
            list.add("-F");
            list.add("workdir=" + appWorkDir);
        }
        
        // delayLogout and delayLogoutTime are independent, and each is sent whenever it alone is
        // non-empty.
        if (!delayLogout.isEmpty())
        {
            list.add("-F");
            list.add("delayLogout=" + delayLogout);
        }
        
        if (!delayLogoutTime.isEmpty())
        {
            list.add("-F");
            list.add("delayLogoutTime=" + delayLogoutTime);
        }
        
        // 参数：大屏ID
        if (!desktopId.isEmpty())
        {
            list.add("-F");
            list.add("DesktopId=" + desktopId);
        }
        
        // IsVDI is always sent and defaults to 1. Only a value that trims to "0" gives IsVDI=0, so
        // " 0 " yields 0 while "no" or "false" yields 1.
        list.add("-F");
        if (!isVdi.isEmpty() && isVdi.trim().equals("0"))
        {
            list.add("IsVDI=0");
        }
        else
        {
            // 默认都是VDI
            list.add("IsVDI=1");
        }
        
        // These switches are sent only when present, and any value other than exactly "0" becomes
        // 1; for example, audio=yes gives audio=1. Unlike isVdi, the value is not trimmed here.
        if (!audio.isEmpty())
        {
            // 指定audio的时候，-F参数不能丢，否则配置不起作用
            list.add("-F");
            if (audio.equals("0"))
            {
                list.add("audio=0");
            }
            else
            {
                list.add("audio=1");
            }
        }
        
        if (!sep.isEmpty())
        {
            // 指定sep的时候，-F参数不能丢，否则配置不起作用
            list.add("-F");
            if (sep.equals("0"))
            {
                list.add("sep=0");
            }
            else
            {
                list.add("sep=1");
            }
        }
        
        if (!drag.isEmpty())
        {
            list.add("-F");
            if (drag.equals("0"))
            {
                list.add("drag=0");
            }
            else
            {
                list.add("drag=1");
            }
        }
        
        if (!animation.isEmpty())
        {
            list.add("-F");
            if (animation.equals("0"))
            {
                list.add("animation=0");
            }
            else
            {
                list.add("animation=1");
            }
        }
        
        if (!background.isEmpty())
        {
            list.add("-F");
            if (background.equals("0"))
            {
                list.add("background=0");
            }
            else
            {
                list.add("background=1");
            }
        }
        
        // Only "32" selects 32-bit color; every other non-empty value, such as 16, is sent as
        // color=24.
        if (!color.isEmpty())
        {
            list.add("-F");
            if (color.equals("32"))
            {
                list.add("color=32");
            }
            else
            {
                list.add("color=24");
            }
        }

        // A quality in 1..100 is sent now and flagged. Zero, out-of-range or non-numeric values
        // are skipped, a bad number only printing a stack trace, and are later replaced by the
        // default. For example, imageQuality=150 ends up as ImageQuality=100 from the later block.
        if (!imageQuality.isEmpty())
        {
            try
            {
                int imageQualityValue = Integer.parseInt(imageQuality);
                if(imageQualityValue>0 && imageQualityValue<=100)
                {
                    list.add("-F");
                    list.add("ImageQuality=" + imageQuality);
                    isSetQuality = true;
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

        }
        
        // MixQuality follows the same rule, with 20 as the later default, so mixQuality=0 ends up
        // as MixQuality=20.
        if (!mixQuality.isEmpty())
        {
            try
            {
                int mixQualityValue = Integer.parseInt(mixQuality);
                if( (mixQualityValue>0) && (mixQualityValue<=100) )
                {
                    list.add("-F");
                    list.add("MixQuality=" + mixQuality);
                    isSetMixQuality = true;
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

        }
        
        // 使用统一密码登录
        if (!unionpassword.isEmpty())
        {
            // UnionPass=1 is sent whenever unionpassword is set, even on a token login where no
            // password is sent.
            list.add("-F");
            list.add("UnionPass=1");
        }
        
        // An explicit proxy server wins. Otherwise the jump-server address, port, account and
        // password are sent only when all four are non-empty, and the password may have come from
        // unionpassword.
        if (!proxyServer.isEmpty())
        {
            list.add("-F");
            list.add("proxyserver=" + proxyServer);
        }
        else if (!address.isEmpty() && !port.isEmpty() && !account.isEmpty() && !password.isEmpty())
        {
            // 如果地址、端口、用户名、密码中有一个不存在，则不传参给大屏
            list.add("-F");
            list.add("ProxyIp=" + address);
            list.add("-F");
            list.add("ProxyPort=" + port);
            list.add("-F");
            list.add("ProxyUser=" + account);
            list.add("-F");
            list.add("ProxyPwd=" + password);
        }
        
        // 设置大屏名称
        list.add("-T");
        // -T carries the title, which is known to be non-empty at this point.
        list.add(title);
        
        // 额外参数
        getExtraConfig();
        
        // getExtraConfig, called just above, must follow the first quality pass, because it
        // overwrites imageQuality and mixQuality with defaults only while isSetQuality or
        // isSetMixQuality is still false.
        if (hideTitle == 2)
        {
            list.add("-w");
        }
        
        if (doubleDisplay == 2)
        {
            list.add("-M");
        }
        
        if (audioDisable != 0)
        {
            list.add("-F");
            list.add("AudioDisable=" + audioDisable);
        }

        // This block is reached only when the first pass did not send ImageQuality. imageQuality
        // now holds "100", so ImageQuality=100 is sent, and each completed build carries exactly
        // one ImageQuality and one MixQuality.
        if(!isSetQuality && !imageQuality.isEmpty() && !imageQuality.equals("0"))
        {
            list.add("-F");
            list.add("ImageQuality=" + imageQuality);
        }

        if(!isSetMixQuality && !mixQuality.isEmpty() && !mixQuality.equals("0"))
        {
            list.add("-F");
            list.add("MixQuality=" + mixQuality);
        }

        // Only the exact value "1" adds IsSecure=1 here, and the same holds for isPolarBg=1 below;
        // other values send nothing.
        if (!isSecure.isEmpty())
        {
        	if(isSecure.equals("1"))
        	{
        		//需要加密传输
                list.add("-F");
                list.add("IsSecure=1");
        	}
        }

        if (!userId.isEmpty())
        {
            list.add("-F");
            list.add("UserId=" + userId);
        }
        
        if (!isPolarBg.isEmpty())
        {
        	if(isPolarBg.equals("1"))
        	{
                list.add("-F");
                list.add("isPolarBg=1");
        	}
        }
        
		// frameRate, disconnectedPolicy, ClientIp and ipv6 are passed through unchecked when
		// non-empty.
		if(!frameRate.isEmpty()){
			list.add("-F");
			list.add("framerate="+frameRate);
		}
		
		if(!disconnectedPolicy.isEmpty()){
			list.add("-F");
			list.add("disconnectedPolicy="+disconnectedPolicy);
		}
        
        // 客户端IP地址
        if (!clientIP.isEmpty()){
            list.add("-F");
            list.add("ClientIp="+clientIP);
        }
        
        if (!ipV6.isEmpty()){
            list.add("-F");
            list.add("ipv6="+ipV6);
        }
        
        // The IPv4 host is the only positional argument and comes after every option.
        list.add(ip);
        
        return list;
    }
    
    /**
     * Builds a minimal login list from the GlobalSetting debug values and copies them into
     * userName, userPass, userDomain, desktopId and ip, so the getters report the debug target.
     * The debug IP serves as both DesktopId and host, and -f is sent even when multi-monitor is
     * enabled.
     */
    public List<String> getWeiXunRunParamForDebug()
    {
        List<String> list = new ArrayList<String>();
        
        // 启动大屏，应用名称固定
        list.add("XClient_real_android");
        
        // 全屏显示写死
        list.add("-f");
        
        userName = mGlobalSetting.getDebugUserName();
        list.add("-u");
        list.add(mGlobalSetting.getDebugUserName());
        
        userPass = mGlobalSetting.getDebugPwd();
        list.add("-p");
        list.add(mGlobalSetting.getDebugPwd());
        
        // 如果存在域名
        if (mGlobalSetting.getDebugDomain() != null && !mGlobalSetting.getDebugDomain().isEmpty())
        {
            userDomain = mGlobalSetting.getDebugDomain();
            list.add("-d");
            list.add(mGlobalSetting.getDebugDomain());
        }
        
        desktopId = mGlobalSetting.getDebugIp();
        list.add("-F");
        list.add("DesktopId=" + mGlobalSetting.getDebugIp());
        
        ip = mGlobalSetting.getDebugIp();
        list.add(mGlobalSetting.getDebugIp());
        
        return list;
    }
    
    /**
     * 从加载的配置中读取各项参数
     */
    private void getAllConfig()
    {
        // 设置用户名
        userName = properties.getProperty(USER_NAME, "");
        
        // 设置密码
        userPass = properties.getProperty(USER_PASS, "");
        
        // The shared password fills an empty login password, and below it fills an empty
        // jump-server password. For example, an empty userpass with unionpassword=x gives userPass
        // x.
        unionpassword = properties.getProperty(UNION_PASSWORD, "");
        if (!unionpassword.isEmpty())
        {
            if (userPass.isEmpty())
            {
                // 如果密码为空但统一密码不为空，则使用统一密码登录
                userPass = unionpassword;
            }
        }
        
        // 设置域名
        userDomain = properties.getProperty(USER_DOMAIN, "");
        
        // 设置大屏名称
        title = properties.getProperty(TITLE, "");
        
        // 设置token
        token = properties.getProperty(TOKEN, "");
        
        // 设置协议
        protocol = properties.getProperty(PROTOCOL, "");
        
        // 设置ip
        ipV6 = properties.getProperty(IPV6, "");
        // ipV6 and ip are separate keys, and only ip decides whether a build proceeds.
        ip = properties.getProperty(IP, "");
        
        // 设置大屏id
        desktopId = properties.getProperty(DESKTOP_ID, "");
        
        imageQuality = properties.getProperty(IMAGE_QUALITY, "");
        isSetQuality = false;
        isSetMixQuality = false;
        
        // 设置跳板登录密码
        password = properties.getProperty(PASSWORD, "");
        
        if (!unionpassword.isEmpty())
        {
            if (password.isEmpty())
            {
                // 如果密码为空但统一密码不为空，则使用统一密码登录
                password = unionpassword;
            }
        }
        
        // 设置跳板地址
        address = properties.getProperty(ADDRESS, "");
        // 设置跳板端口
        port = properties.getProperty(PORT, "");
        // 设置跳板用户名
        account = properties.getProperty(ACCOUNT, "");
        // 初步配置，提取出来吧
        color = properties.getProperty(COLOR, "");
        background = properties.getProperty(BACKGROUND, "");
        audio = properties.getProperty(AUDIO, "");
        drag = properties.getProperty(DRAG, "");
        mixQuality = properties.getProperty(MIX_QUALITY, "");
        animation = properties.getProperty(ANIMATION, "");
        sep = properties.getProperty(SEP, "");
        // 设置代理服务器
        proxyServer = properties.getProperty(PROXY_SERVER, "");
        
        // 参数集成
        remoteApp = properties.getProperty(REMOTE_APP, "");
        appWorkDir = properties.getProperty(APP_WORK_DIR, "");
        
        // 延迟注销参数
        delayLogout = properties.getProperty(DELAY_LOGOUT, "");
        delayLogoutTime = properties.getProperty(DELAY_LOGOUT_TIME, "");
        
        // VDI传递的参数
        isVdi = properties.getProperty(IS_VDI, "");
        appId = properties.getProperty(APP_ID, "");
        
        mLaunchReference = properties.getProperty(LAUNCH_REFERENCE, "");
        
        // 水印支持
        isSecure = properties.getProperty(IS_SECURE, "");
        userId = properties.getProperty(USER_ID, "");
        
        isPolarBg = properties.getProperty(IS_POLAR_BG, "");
        waterMarkPath = properties.getProperty(WATER_MARK_PATH, "");
        
        frameRate = properties.getProperty(FRAME_RATE, "");
		disconnectedPolicy  = properties.getProperty(DISCONNECTED_POLICY, "");
        
		clientIP = properties.getProperty(CLIENT_IP,"");
        
        new StringBuilder().append("WeiXunProperties [userName=").append(userName).append(", userPass=")
                .append(userPass).append(", userDomain=").append(userDomain).append(", title=").append(title)
                .append(", token=").append(token).append(", protocol=").append(protocol).append(", ip=")
                .append(ip).append(", ipv6=").append(ipV6).append(", desktopId=").append(desktopId).append(", appId=").append(appId)
                .append(", isVdi=").append(isVdi).append(", remoteApp=").append(remoteApp)
                .append(", appWorkDir=").append(appWorkDir).append(", delayLogout=").append(delayLogout)
                .append(", delayLogoutTime=").append(delayLogoutTime).append(", imageQuality=").append(imageQuality)
                .append(", password=").append(password)
                .append(", unionpassword=").append(unionpassword).append(", address=").append(address)
                .append(", port=").append(port).append(", account=").append(account).append(", color=")
                .append(color).append(", background=").append(background).append(", audio=").append(audio)
                .append(", drag=").append(drag).append(", mixQuality=").append(mixQuality)
                .append(", animation=").append(animation).append(", sep=").append(sep)
                .append(", proxyServer=").append(proxyServer).append(", mLaunchReference=")
                .append(mLaunchReference).append(", isSecure=").append(isSecure).append(", userId=")
                .append(userId).append(", isPolarBg=").append(isPolarBg).append(", waterMarkPath=")
                .append(waterMarkPath).append(", frameRate=").append(frameRate)
                .append(", disconnectedPolicy=").append(disconnectedPolicy)
                .append(", clientIP=").append(clientIP)
                .append("]");
    }
    
    // 配置中的额外参数
    private void getExtraConfig()
    {
        // Resetting these here means extra values from a previous build never carry into the next
        // one.
        hideTitle = 0;
        doubleDisplay = 1;
        audioDisable = 0;
        
        // 配置默认值
        if (!isSetQuality)
        {
            // Defaults apply only when the first pass lacked or rejected a value: ImageQuality
            // 100, MixQuality 20. getAllConfig clears the isSet flags, so each call judges the file
            // it has loaded.
            imageQuality = "100";
        }
        if (!isSetMixQuality)
        {
            mixQuality = "20";
        }
        
        new StringBuilder().append("WeiXunProperties [hideTitle=").append(hideTitle)
                .append(", doubleDisplay=").append(doubleDisplay).append(", audioDisable=")
                .append(audioDisable).append(", imageQuality=").append(imageQuality).append(", mixQuality=")
                .append(mixQuality).append("]");
    }
    
    /**
     * Decodes the base64 customLoginInfo value into a string with the platform default charset. It
     * also caches userToken and desktopId from the same file for their getters. Returns "" when
     * the key is absent, and a malformed base64 value makes Base64.decode throw
     * IllegalArgumentException.
     */
    public String getUnicomCustomLoginUrl()
    {
        customLoginInfo = properties.getProperty(CUSTOM_LOGIN_INFO, "");
        if (!customLoginInfo.isEmpty())
        {
            userToken = properties.getProperty(USER_TOKEN, "");
            desktopId = properties.getProperty(DESKTOP_ID, "");
            return new String(Base64.decode(customLoginInfo, Base64.DEFAULT));
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Returns the live Properties object, so changes made through it affect the next build.
     */
    public Properties getProperties()
    {
        return properties;
    }
    
    /**
     * Reflects only what earlier builds found, since only getWeiXunRunParam sets this flag.
     */
    public boolean isRemoteApp()
    {
        return mIsRemoteApp;
    }
    
    public String getRemoteApp()
    {
        return remoteApp;
    }
    
    public String getAppWorkDir()
    {
        return appWorkDir;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getDesktopId()
    {
        return desktopId;
    }
    
    public String getToken()
    {
        return token;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public String getIp()
    {
        return ip;
    }
    
    public String getLaunchReference()
    {
        return mLaunchReference;
    }
    
    public String getIsSecure()
    {
        return isSecure;
    }
    
    public String getUserId()
    {
        return userId;
    }
    
    public String getIsPolarBg()
    {
        return isPolarBg;
    }
    
    public String getWaterMarkPath()
    {
        return waterMarkPath;
    }

	public String getFrameRate() {
		return frameRate;
	}

	public String getDisconnectedPolicy() {
		return disconnectedPolicy;
	}

	/**
	 * userToken and customLoginInfo are filled only by getUnicomCustomLoginUrl, not by
	 * getWeiXunRunParam.
	 */
	public String getUserToken() {
		return userToken;
	}
	
	public String getCustomLoginInfo() {
		return customLoginInfo;
	}
	
	public String getClientIP(){
		return clientIP;
	}
}

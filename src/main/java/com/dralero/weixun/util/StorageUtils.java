/*
 * Finds readable, mounted storage volumes and writes several INI-style text files:
 * config/plugin.ini, vdisk/vdisk.ini (the volume list), vdisk/vdiskConf.conf and
 * config/camera.conf under a given app directory, plus a fixed webcam2.ini under
 * /mnt/sdcard/<package>. createConfigFile is the combined entry point. It starts one background
 * thread for plugin.ini and another that writes vdisk.ini from getAvaliableStorageList and then
 * vdiskConf.conf. Every writer except createWebcam2ConfFile goes through writeFile, which
 * truncates the target. The writers catch and log write failures rather than passing them to
 * callers.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageUtils {
	private static final String TAG = StorageUtils.class.getCanonicalName();

	/**
	 * 获取可用的存储设备列表
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String[] getAvaliableStorageList(Context context) {
		// Result order: the DCIM path comes first (phones only), then the qualifying volumes in
		// the order getVolumeList returns them.
		ArrayList<String> availableStorageList = new ArrayList<>();

        //如果运行在手机，就添加DCIM目录（内置存储）
		if (CommonUtils.CheckIsPhone(context))
		{
			String DCIMPath = getDCIMPath();
			if (DCIMPath != null && !DCIMPath.isEmpty())
				availableStorageList.add(DCIMPath);
        }

		// A null context falls back to the application context for the storage service.
		StorageManager storageManager = null;
		if (context == null){
			storageManager = (StorageManager)CrashApplication.getContext().getSystemService(
					Context.STORAGE_SERVICE);
		}else{
			storageManager = (StorageManager)context.getSystemService(
					Context.STORAGE_SERVICE);
		}
		// Without a StorageManager, only the DCIM entry is returned, if there is one.
		if (storageManager == null)
			return availableStorageList.toArray(new String[availableStorageList.size()]);
		
		try {
			// getVolumeList and getDirectory are called by reflection. A reflection failure in
			// either ends the whole scan at the outer catches, but the entries gathered so far are
			// still returned.
			Method storageMethod = StorageManager.class.getMethod("getVolumeList");
			storageMethod.setAccessible(true);
			Object [] storageObjs = (Object[]) storageMethod.invoke(storageManager);
			
			if (storageObjs != null) {
				for (int i = 0; i < storageObjs.length; ++i) {
					Object storageObj = storageObjs[i];
					Class storageClass = storageObj.getClass();
					
					Method pathMethod = storageClass.getMethod("getDirectory");
					File pathObj = (File) pathMethod.invoke(storageObj);
					// getDirectory gives null for a volume that is not mounted
					if (pathObj == null)
						continue;
					String path = pathObj.getAbsolutePath();
					
					File storageFile = new File(path);
					
					// A volume path that is missing, is not a directory or cannot be read is
					// skipped before its state is queried.
					if (!storageFile.exists() || !storageFile.isDirectory() || !storageFile.canRead()) {
						continue;
					}
					
					String state = null;
					try {
						// A failure here leaves state null. The next check treats null as not
						// mounted, so only this volume is skipped.
						Method stateMethod = StorageManager.class.getMethod("getVolumeState", String.class);
						state = (String) stateMethod.invoke(storageManager, path);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Only Environment.MEDIA_MOUNTED passes; any other state is logged and the
					// volume is skipped.
					if (state == null || !state.equals(Environment.MEDIA_MOUNTED)) {
						MyLog.e(TAG, String.format("Storage info: Path[%s], State[%s]", path, state));
						continue;
					}
					
					// The match is case-insensitive. A USB volume is added through its single
					// child entry: /storage/usb0 holding only sda1 gives /storage/usb0/sda1. With
					// zero or several children, or a root that cannot be listed, the volume is not
					// added at all.
					if (path.toLowerCase().contains("usb")) {
						String[] files = new File(path).list();

						// U盘只有一个子目录时取该子目录
						if(files != null && files.length == 1) {
							availableStorageList.add(path + File.separator + files[0]);
						}
					} else if (CommonUtils.CheckIsPhone(context)) {
						availableStorageList.add(path);
					} else if (!path.equals("/storage/emulated/0")) {
						availableStorageList.add(path);
					}
					
					MyLog.e(TAG, String.format("Storage info: Path[%s], State[%s]", path, state));
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		availableStorageList.trimToSize();
		
		return availableStorageList.toArray(new String[availableStorageList.size()]);
	}

	/**
	 * 获取DCIM目录
	 */
	public static String getDCIMPath(){
		// Returns the path of the shared DCIM directory on primary external storage. The directory
		// is neither created nor checked here.
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath();
	}
    /*
     *
     * 自动获取可用存储设备，写入vdisk.ini文件
     * @params context : 上下文
     * @params appFileDirPath: 根目录
     *
     */
    public static void createStorageListFile(Context context, String appFileDirPath)
    {

        try {
            Log.i(TAG,"createStorageListFile="+appFileDirPath);
            // An existing vdisk.ini is emptied first, before any other check. If no volume is then
            // found, the method returns, so a previous list ends up as an empty file and a missing
            // file stays missing.
            File file = new File(appFileDirPath + File.separator + "vdisk" + File.separator + "vdisk.ini");
            if (file.exists()){
                file.delete();
                file.createNewFile();
            }
            if (appFileDirPath != null && !appFileDirPath.isEmpty())
            {
                File dir = new File(appFileDirPath + File.separator + "vdisk");
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                String[] availableStorageList = StorageUtils.getAvaliableStorageList(context);
                if(availableStorageList == null || availableStorageList.length == 0){
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                //[Globle]
                stringBuilder.append("[Globle]\r\n");
                //count=3
                stringBuilder.append("count=");
                // The count line equals the number of [VdiskN] sections, which are numbered from
                // 0. For example, two volumes give count=2, then [Vdisk0] and [Vdisk1], each with
                // its own path= line. Lines end in CRLF, and sections are separated by one extra
                // LF.
                stringBuilder.append(availableStorageList.length+"\r\n\n");
				//[Vdisk0]
				//path=/storage/C243-3A05
				//
				//[Vdisk1]
				//path=/storage/0123-4567
				for (int i = 0; i < availableStorageList.length; i++) {
					stringBuilder.append("[Vdisk"+i+"]\r\n");
					stringBuilder.append("path=");
					stringBuilder.append(availableStorageList[i]);
					stringBuilder.append("\r\n\n");
				}
                writeFile(file, stringBuilder.toString());
            }


        }catch (FileNotFoundException exception) {
            exception.printStackTrace();
            MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
        } catch (IOException exception) {
            exception.printStackTrace();
            MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
        } catch (Exception exception) {
            exception.printStackTrace();
            MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
        }

    }


	/*
	 *
	 * 创建虚拟磁盘配置文件
	 * @params appFileDirPath: 根目录
	 * @params autoMap : 开机是否自动挂载标记
	 * @params readOnly : 只读标记
	 * @params overwrite : 是否覆盖已配置项
	 *
	 */
	public static void createVirtualDiskConfig(Context context, String appFileDirPath, boolean autoMap, boolean readOnly, boolean overwrite)
	{
		try {
			File file = new File(appFileDirPath + File.separator + "vdisk" + File.separator + "vdiskConf.conf");
			// With overwrite false, an existing file is kept unchanged; with overwrite true, it is
			// deleted and rebuilt from the arguments.
			if (file.exists() && !overwrite)
				return;
			else if (file.exists())
				file.delete();
			if (appFileDirPath != null && !appFileDirPath.isEmpty())
			{
				File dir = new File(appFileDirPath + File.separator + "vdisk");
				// 判断vdisk文件夹是否存在, 如果不存在创建一个vdisk文件夹
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				StringBuilder stringBuilder = new StringBuilder();
				//[vdisk]
				stringBuilder.append("[vdisk]\r\n");
				//will auto map? 1: true, 0: false
                //AutoMap=0
				stringBuilder.append("AutoMap=");
				// For example, autoMap true and readOnly false produce AutoMap=1 and ReadOnly=0.
				stringBuilder.append((autoMap) ? 1 : 0).append("\r\n");
				//only read? 1: true, 0: false
				//ReadOnly=0
				stringBuilder.append("ReadOnly=");
				stringBuilder.append((readOnly) ? 1 : 0).append("\r\n\n");
				writeFile(file, stringBuilder.toString());
			}


		}catch (FileNotFoundException exception) {
			exception.printStackTrace();
			MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
		} catch (IOException exception) {
			exception.printStackTrace();
			MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
		} catch (Exception exception) {
			exception.printStackTrace();
			MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
		}
	}

	/*
	 *
	 * 创建ini配置文件
	 * @params appFileDirPath: 根目录
	 * @params context : 上下文
	 *
	 */
	public static void createConfigFile(final String appFileDirPath,final Context context)
	{
		// Both threads are started and not awaited, so this method returns before any file is
		// written, and the two threads run in no fixed order. They write into different subfolders
		// (config and vdisk), so neither thread touches the other's files.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					File pluginIniFile = new File(appFileDirPath + File.separator + "config" + File.separator + "plugin.ini");
					Log.d(TAG, "pluginIniFile path: " + pluginIniFile.getPath());
					// An existing plugin.ini is left as it is; only a missing one is written.
					if (pluginIniFile.exists())
						return;
					if (appFileDirPath != null && !appFileDirPath.isEmpty())
					{
						File dir = new File(appFileDirPath + File.separator + "config");
						// 判断config文件夹是否存在, 如果不存在创建一个config文件夹
						if (!dir.exists())
						{
							dir.mkdirs();
						}
						StringBuilder stringBuilder = new StringBuilder();
                            //vdiskPath usbPath等需要动态获取包名，写插件ini文件时
                            //path 插件名前面添加父目录。
                            stringBuilder.append(File.separator);
                            stringBuilder.append("data");
                            stringBuilder.append(File.separator);
                            stringBuilder.append("data");
                            stringBuilder.append(File.separator);
                        stringBuilder.append(CrashApplication.getContext().getPackageName());
                            stringBuilder.append(File.separator);
                            stringBuilder.append("lib");
                            stringBuilder.append(File.separator);
                        String vdiskPath = stringBuilder.toString();
                        String usbPath = stringBuilder.toString();
                        String webcam2Path = stringBuilder.toString();
                        String socketproxyPath = stringBuilder.toString();
                        // 清空后复用stringBuilder写入ini内容
                        stringBuilder.setLength(0);
						// [Globle]
                            // plugins=vdisk,usb,webcam2,socketproxy2
						stringBuilder.append("[Globle]\r\n");
                            // The plugins line names the four sections written below, in the same
                            // order.
                            stringBuilder.append("plugins=vdisk,usb,webcam2,socketproxy2\r\n\n");
                            //[vdisk]
                            //name=vdisk
                            //path=/data/data/<包名>/lib/libvdisk.so
                            stringBuilder.append("[vdisk]\r\n");
                            stringBuilder.append("Name=vdisk\r\n");
                            stringBuilder.append("Path="+vdiskPath+"libvdisk.so\r\n");
                            //[usb]
                            //name=usb
                            //path=/data/data/<包名>/lib/libusbproxy.so
                            stringBuilder.append("[usb]\r\n");
							stringBuilder.append("Name=usb\r\n");
							stringBuilder.append("Path="+usbPath+"libusbproxy.so\r\n");
                            //[webcam2]
                            //name=webcam2
                            //path=/data/data/<包名>/lib/libwebcam2.so
                            stringBuilder.append("[webcam2]\r\n");
							stringBuilder.append("Name=webcam2\r\n");
							stringBuilder.append("Path="+webcam2Path+"libwebcam2.so\r\n");
                            //[socketproxy2]
                            //name=socketproxy2
                            //path=/data/data/<包名>/lib/libsocketproxy2.so
                            stringBuilder.append("[socketproxy2]\r\n");
                            stringBuilder.append("Name=socketproxy2\r\n");
                            stringBuilder.append("Path="+socketproxyPath+"libsocketproxy2.so\r\n");
						writeFile(pluginIniFile, stringBuilder.toString());
					}


				}catch (FileNotFoundException exception) {
					exception.printStackTrace();
					MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
				} catch (IOException exception) {
					exception.printStackTrace();
					MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
				} catch (Exception exception) {
					exception.printStackTrace();
					MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
				}
			}
		}).start();
		 new Thread(new Runnable() {
			@Override
			public void run() {
				// With a null context neither vdisk file is written, though the first thread still
				// writes plugin.ini. On this thread createStorageListFile runs before
				// createVirtualDiskConfig. Because overwrite is false, the disk config is only
				// created when it is absent.
				if(context != null){
					/*
					 * 创建以扫描到的磁盘清单,文件名为vdisk.ini
					 * @params context : 上下文
					 * @params appFileDirPath: 根目录
					 */
					createStorageListFile(context, appFileDirPath);

					/*
					 * 创建虚拟磁盘配置文件 文件名为 vdiskConf.conf
					 * @params context : 上下文
					 * @params appFileDirPath: 根目录
					 * @params autoMap : 开机是否自动挂载标记
					 * @params readOnly : 只读标记
					 * @params overwrite : 是否覆盖已配置项
					 */
					createVirtualDiskConfig(context, appFileDirPath, true, false, false);
				}
			}
		}).start();

	}

	/*
	 *
	 * 创建camera相关配置文件
	 * @params appFileDirPath: 根目录
	 * @params isEncodeMjpeg: 是否启用硬编码
	 * @params overwrite : 是否覆盖已配置项
	 *
	 */
	public static void createCameraConfig(String appFileDirPath, boolean isEncodeMjpeg, boolean overwrite)
	{
		try {
			File file = new File(appFileDirPath + File.separator + "config" + File.separator + "camera.conf");
			// Same keep-or-rebuild rule as createVirtualDiskConfig: with overwrite false, an
			// existing camera.conf is kept.
			if (file.exists() && !overwrite)
				return;
			else if (file.exists())
				file.delete();
			if (appFileDirPath != null && !appFileDirPath.isEmpty())
			{
				File dir = new File(appFileDirPath + File.separator + "config");
				// 判断config文件夹是否存在, 如果不存在创建一个config文件夹
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				StringBuilder stringBuilder = new StringBuilder();
				//[Camera]
				stringBuilder.append("[Camera]\r\n");
				//是否启用硬编码
                //CameraIsEncodeMJPEG=0
				stringBuilder.append("CameraIsEncodeMJPEG=");
				// isEncodeMjpeg true gives CameraIsEncodeMJPEG=1; false gives 0.
				stringBuilder.append((isEncodeMjpeg) ? 1 : 0).append("\r\n\n");
				writeFile(file, stringBuilder.toString());
			}


		}catch (FileNotFoundException exception) {
			exception.printStackTrace();
			MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
		} catch (IOException exception) {
			exception.printStackTrace();
			MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
		} catch (Exception exception) {
			exception.printStackTrace();
			MyLog.e(TAG, "Write plugin.ini File Failed.", exception);
		}
	}

	/*
	 *
	 * 创建webcam2.ini文件
	 *
	 */
	public static void createWebcam2ConfFile(Context context)
	{
		// The folder is a fixed /mnt/sdcard/<package>/ path that does not depend on any app
		// directory argument. context must be non-null because its package name is read here.
		String webcamConfParPath = "/mnt/sdcard/" + context.getPackageName() + File.separator;
		File webcamConfForParFolder = new File(webcamConfParPath);
		boolean isSuccessOfCreate = true;
		if (!webcamConfForParFolder.exists())
		{
			 isSuccessOfCreate = webcamConfForParFolder.mkdirs();
		}

		// If the folder cannot be created, nothing is written. An existing webcam2.ini is never
		// overwritten, so the fixed values below are used only when the file is absent.
		if (!isSuccessOfCreate)
			return;

		File webcamConfFile = new File(webcamConfParPath + "webcam2.ini");
		if (webcamConfFile.exists())
			return;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("[Global]\r\n");
		// Whether MJPEG format is forbidden
		stringBuilder.append("NoMJPG=0\r\n");
		// Maximum and minimum image compression ratio
		stringBuilder.append("CompressQmax=15\r\n");
		stringBuilder.append("CompressQmin=10\r\n");
		// Frame ratio of MJPEG and YUV
		stringBuilder.append("PercentOfFrameMJPG=6\r\n");
		stringBuilder.append("PercentOfFrameYUV=1\r\n");
		FileOutputStream fileWriter = null;
		try {
			// The bytes use the platform default charset. The finally block closes the raw stream
			// even when the buffered write fails partway through.
			fileWriter = new FileOutputStream(webcamConfFile);
			BufferedOutputStream bufferedWriter = new BufferedOutputStream(fileWriter);
			bufferedWriter.write(stringBuilder.toString().getBytes());
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (FileNotFoundException exception) {
			MyLog.e(TAG, "Write webcam2.ini File Failed.", exception);
		} catch (IOException exception) {
			MyLog.e(TAG, "Write webcam2.ini File Failed.", exception);
		} catch (Exception exception) {
			MyLog.e(TAG, "Write webcam2.ini File Failed.", exception);
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException exception) {
					MyLog.e(TAG, "Close webcam2.ini File Failed.", exception);
				}
			}
		}
	}

	/**
	 * Writes text to file. The file is closed also when the write fails.
	 */
	private static void writeFile(File file, String text) throws IOException {
		// FileOutputStream without append truncates the file, so it ends up holding only text,
		// encoded with the platform default charset.
		try (BufferedOutputStream bufferedWriter = new BufferedOutputStream(new FileOutputStream(file))) {
			bufferedWriter.write(text.getBytes());
		}
	}

}

/*
 * Provides static logging calls shaped like android.util.Log. Each v, d, i, w or e method compares
 * the configured threshold with its own level. When the call is allowed, it prefixes the message
 * with caller details, queues a file write on LogManager's executor if file output is on, and then
 * prints to logcat. The Object overloads use the object's class name as the tag. Both fields are
 * static, and LogManager.initialize sets them. Every method shown returns 0.
 */
package com.dralero.weixun.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

public class MyLog {
	/**
	 * Fields in order are: date (%tF) and time (%tT) from one Date, pid-tid, package name, level
	 * tag, and tag. For example, the header looks like "[<date> <time> 1234-1240/com.app
	 * DEBUG/TAG:Main]", followed by the message on the same line.
	 */
	final private static String LOG_FORMAT = "[%tF %tT %d-%d/%s %s/TAG:%s]";
	
	/**
	 * This is null until setLogLevel runs. Each level method calls getValue on it.
	 */
	private static LogLevel mLogLevel;
	/**
	 * 是否写文件
	 */
	private static boolean mIsWriteFile = false;
	
	public final static int v(String tag, String msg) {
		// A call is filtered when the threshold's value is greater than the method's level. With a
		// threshold of INFO (4), v (2) and d (3) are filtered, while e passes because 4 > 6 is
		// false.
		if(mLogLevel.getValue()  > LogLevel.VERBOSE.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		// The prefix is added before both the file write and the logcat call, so both get the same
		// text.
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.VERBOSE.getTag());
		}

		Log.v(tag, msg);
		return 0;
	}

	public final static int v(String tag, String msg, Throwable tr) {
		if(mLogLevel.getValue()  > LogLevel.VERBOSE.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.VERBOSE.getTag(), tr);
		}

		Log.v(tag, msg, tr);
		return 0;
	}
	
	/**
	 * The tag is the runtime class's canonical name, which Java gives as null for anonymous and
	 * local classes. A null object drops the message.
	 */
	public final static int v(Object clzz, String msg) {
		if(null == clzz) {
			return 0;
		}
		
		return v(clzz.getClass().getCanonicalName(), msg);
	}

	public final static int v(Object clzz, String msg, Throwable tr) {
		if (null == clzz) {
			return 0;
		}
		
		return v(clzz.getClass().getCanonicalName(), msg, tr);
	}

	public final static int d(String tag, String msg) {
		if(mLogLevel.getValue()  > LogLevel.DEBUG.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.DEBUG.getTag());
		}
		Log.d(tag, msg);
		return 0;
	}

	public final static int d(String tag, String msg, Throwable tr) {
		if(mLogLevel.getValue()  > LogLevel.DEBUG.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);
		
		if (mIsWriteFile) {
			write(tag, msg, LogLevel.DEBUG.getTag(), tr);
		}

		Log.d(tag, msg, tr);
		return 0;
	}
	
	public final static int d(Object clzz, String msg) {
		if (null == clzz) {
			return 0;
		}
		
		return d(clzz.getClass().getCanonicalName(), msg);
	}

	public final static int d(Object clzz, String msg, Throwable tr) {
		if (null == clzz) {
			return 0;
		}
		
		return d(clzz.getClass().getCanonicalName(), msg, tr);
	}
	
	public final static int i(String tag, String msg) {
		if(mLogLevel.getValue()  > LogLevel.INFO.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.INFO.getTag());
		}

		Log.i(tag, msg);
		return 0;
	}

	public final static int i(String tag, String msg, Throwable tr) {
		if(mLogLevel.getValue()  > LogLevel.INFO.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);
		
		if (mIsWriteFile) {
			write(tag, msg, LogLevel.INFO.getTag(), tr);
		}

		Log.i(tag, msg, tr);
		return 0;
	}

	public final static int i(Object clzz, String msg) {
		if(null == clzz) {
			return 0;
		}
		
		return i(clzz.getClass().getCanonicalName(), msg);
	}

	public final static int i(Object clzz, String msg, Throwable tr) {
		if (null == clzz) {
			return 0;
		}
		
		return i(clzz.getClass().getCanonicalName(), msg, tr);
	}

	public final static int w(String tag, String msg) {
		if(mLogLevel.getValue()  > LogLevel.WARN.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.WARN.getTag());
		}

		Log.w(tag, msg);
		return 0;
	}

	public final static int w(String tag, String msg, Throwable tr) {
		if(mLogLevel.getValue()  > LogLevel.WARN.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);
		
		if (mIsWriteFile) {
			write(tag, msg, LogLevel.WARN.getTag(), tr);
		}

		Log.w(tag, msg, tr);
		return 0;
	}

	/**
	 * This overload skips parseMsg and logs an empty message with the throwable. When filtered, it
	 * returns without printing anything.
	 */
	public final static int w(String tag, Throwable tr) {
		if(mLogLevel.getValue()  > LogLevel.WARN.getValue()) {
			return 0;
		}
		
		if (mIsWriteFile) {
			write(tag, "", LogLevel.WARN.getTag(), tr);
		}

		Log.w(tag, "", tr);
		return 0;
	}
	
	public final static int w(Object clzz, String msg) {
		if (null == clzz) {
			return 0;
		}
		
		return w(clzz.getClass().getCanonicalName(), msg);
	}

	public final static int w(Object clzz, String msg, Throwable tr) {
		if (null == clzz) {
			return 0;
		}
		
		return w(clzz.getClass().getCanonicalName(), msg, tr);
	}
	
	public final static int w(Object clzz, Throwable tr) {
		if (null == clzz) {
			return 0;
		}
		
		return w(clzz.getClass().getCanonicalName(), tr);
	}

	public final static int e(String tag, String msg) {
		if(mLogLevel.getValue()  > LogLevel.ERROR.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.ERROR.getTag());
		}

		Log.e(tag, msg);
		return 0;
	}

	public final static int e(String tag, String msg, Throwable tr) {
		if(mLogLevel.getValue()  > LogLevel.ERROR.getValue()) {
			Log.i(tag, msg);
			return 0;
		}
		
		msg = parseMsg(msg);

		if (mIsWriteFile) {
			write(tag, msg, LogLevel.ERROR.getTag(), tr);
		}

		Log.e(tag, msg, tr);
		return 0;
	}
	
	public final static int e(Object clzz, String msg) {
		if (null == clzz) {
			return 0;
		}
		
		return e(clzz.getClass().getCanonicalName(), msg);
	}

	public final static int e(Object clzz, String msg, Throwable tr) {
		if (null == clzz) {
			return 0;
		}
		
		return e(clzz.getClass().getCanonicalName(), msg, tr);
	}

	/**
	 * Reads the stack frame at index 4 for its file name, method name and line number, giving a
	 * result such as "[Main.java onCreate:42] msg". If that lookup throws, the message is returned
	 * unchanged.
	 */
	private static String parseMsg(String msg) {
		try {
			// 去除线程创建的调用层级
			msg = String.format("[%s %s:%d] %s", Thread.currentThread()
					.getStackTrace()[4].getFileName(), Thread.currentThread()
					.getStackTrace()[4].getMethodName(), Thread.currentThread()
					.getStackTrace()[4].getLineNumber(), msg);
		} catch (Exception e) {
		}
		return msg;
	}

	private final static void write(final String tag, final String msg,
			final String level) {
		// A null throwable means only the header and message line are written.
		write(tag, msg, level, null);
	}

	private final static void write(final String tag, final String msg,
			final String level, final Throwable tr) {
		final LogManager logManager = LogManager.getInstance();
		
		// The pid and tid are taken on the calling thread, because the task runs on the executor
		// thread, where myTid would report that thread instead.
		final int pid = android.os.Process.myPid();
		final int tid = android.os.Process.myTid();
		 
		// 发送任务
		logManager.setExcuteTask(new Runnable() {
			@Override
			public void run() {
				// The timestamp is taken when the task runs on the executor, not when the log call
				// was made.
				Date date = Calendar.getInstance().getTime();
				FileOutputStream fos = logManager.getFos();
				OutputStreamWriter osWriter = logManager.getOsWriter();
				BufferedWriter writer = logManager.getWriter();
				String pkgName = logManager.getPkgName();
				// The streams are null after release or before a successful initialize, and in
				// that case the entry is skipped.
				if (null == fos || null == osWriter || null == writer) {
					return;
				}
				
				try {
					writer.write(String.format(LOG_FORMAT, date, date, pid, tid, pkgName, level, tag));
					writer.write(msg);
					writer.newLine();
					// Each entry is flushed through all three layers, so it reaches the file
					// without waiting for release.
					writer.flush();
					osWriter.flush();
					fos.flush();
					// The stack trace follows the message line in the same file and is written on
					// the same executor thread.
					if (null != tr) {
						saveCrash(tr);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Prints ex and then each cause in its chain into a StringWriter, and writes the whole text as
	 * one block followed by a newline. Any IOException goes to the caller's catch in write.
	 */
	private static void saveCrash(final Throwable ex) throws IOException {
		LogManager logManager = LogManager.getInstance();
		
		FileOutputStream fos = logManager.getFos();
		OutputStreamWriter osWriter = logManager.getOsWriter();
		BufferedWriter writer = logManager.getWriter();
		
		if (null == fos || null == osWriter || null == writer) {
			return;
		}
		StringWriter info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
        while (cause != null) {
        	cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.flush();
    	printWriter.close();
		info.flush();
		String result = info.toString();
		info.close();
		writer.write(result);
		writer.newLine();
		writer.flush();
		osWriter.flush();
		fos.flush();
	}

	/**
	 * LogManager.initialize calls this first, and the value acts as the threshold for every level
	 * method.
	 */
	public static void setLogLevel(LogLevel logLevel) {
		mLogLevel = logLevel;
	}
	
	/**
	 * When this flag is false, the level methods skip the file write and only print to logcat.
	 */
	public static void setIsWriteFile(boolean isWriteFile) {
		mIsWriteFile = isWriteFile;
	}
	
	public static boolean getIsWriteFile() {
		return mIsWriteFile;
	}
}

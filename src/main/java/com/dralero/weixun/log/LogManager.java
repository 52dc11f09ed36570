/*
 * Sets up file logging for MyLog and owns the objects it needs. initialize first pushes the level
 * and the file-write flag into MyLog, then creates the log directory and today's log file. It
 * opens an appending FileOutputStream, wraps it in an OutputStreamWriter and a BufferedWriter, and
 * starts a single-thread executor. If any step fails, file writing is switched off. MyLog.write
 * queues tasks through setExcuteTask, and those tasks read the streams through the getters on the
 * executor thread. release closes the streams, clears the fields and shuts the executor down in
 * the background, so initialize must run again before more file output.
 */
package com.dralero.weixun.log;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LogManager {
	// 单例
	private static LogManager mLogManager;
	
	/**
	 * 文件目录 /mnt/sdcard/pkg/log/
	 * 文件名格式 runtime-yyyy-MM-dd.log
	 */
	final private String FILE_NAME_FORMAT = "runtime-%tF.log";
	
	// 包名
	private String mPkgName = null;
	// 路径
	private String mLogFilePath = null;
	// 文件流
	private FileOutputStream mFos = null;
	private OutputStreamWriter mOsWriter = null;
	private BufferedWriter mWriter = null;
	// 任务执行线程
	private ExecutorService mExecutorService = null;
	
	private LogManager() {
		
	}
	
	/**
	 * The instance is created on the first call and the same object is returned afterwards.
	 */
	public static LogManager getInstance() {
		if (null == mLogManager) {
			mLogManager = new LogManager();
		}
		
		return mLogManager;
	}

	/**
	 * MyLog dereferences its level on every call, so this method or MyLog.setLogLevel must run
	 * before any logging.
	 */
	public final void initialize(Context context, boolean writeFile, LogLevel level) {
		MyLog.setLogLevel(level);
		// CLOSE disables file output no matter what writeFile says, and frees any streams left by
		// an earlier initialize.
		if (LogLevel.CLOSE == level) {
			MyLog.setIsWriteFile(false);
			release();
			return;
		}
		
		MyLog.setIsWriteFile(writeFile);
		if (false == writeFile) {
			release();
			return;
		}
		
		// Logs go under <external storage>/<package name>/log/ (/mnt/sdcard/... on the device).
		// If the directory cannot be created, file output is switched off.
		String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator;
		
		File directory = new File(SDCardRoot + context.getPackageName()
				+ File.separator + "log" + File.separator);
		
		// 包名
		mPkgName = context.getPackageName();

		// Stays true when the directory already exists, so only a failed mkdirs ends file output
		// here.
		boolean exists = true;
		
		if (!directory.exists()) {
			exists = directory.mkdirs();
		}

		if (false == exists) {
			release();
			MyLog.setIsWriteFile(false);
			return;
		}

		// The %tF pattern formats the current date as yyyy-MM-dd, so each day gets its own file.
		mLogFilePath = directory.getAbsolutePath() + File.separator;
		mLogFilePath += String.format(FILE_NAME_FORMAT,
				Calendar.getInstance().getTime());

		try {
			// 初始化参数
			File logFile = new File(mLogFilePath);
			exists = true;
			if (!logFile.exists()) {
				exists = logFile.createNewFile();
			}
			
			if (false == exists) {
				release();
				MyLog.setIsWriteFile(false);
				return;
			}
			
			if (false == MyLog.getIsWriteFile()) {
				return;
			}
			
			// On a repeat initialize without release, the streams opened earlier are kept, so
			// output keeps going to the file chosen first.
			if (null == mFos) {
				// The second argument opens the file in append mode, so entries from earlier runs
				// on the same day are kept.
				mFos = new FileOutputStream(logFile, true);
			}

			if (null == mOsWriter) {
				mOsWriter = new OutputStreamWriter(mFos);
			}
			
			if (null == mWriter) {
				mWriter = new BufferedWriter(mOsWriter);
			}

			// A new executor is made when none exists or when release has shut the previous one
			// down.
			if (null == mExecutorService || mExecutorService.isShutdown()) {
				mExecutorService = Executors.newSingleThreadExecutor();
			}
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.setIsWriteFile(false);
		}
	}
	
	/**
	 * Each stream is closed in its own try block, so a failure on one does not stop the rest from
	 * being closed.
	 */
	final public void release() {
		// 关闭文件流
	    try {
			if (null != mWriter) {
				mWriter.flush();
				mWriter.close();
			}
		} catch (IOException e) {   
			e.printStackTrace();
		}
	    
	    try {
			if (null != mOsWriter) {
				mOsWriter.flush();
				mOsWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		try {
			if (null != mFos) {
				mFos.flush();
				mFos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // 清空参数
	    mWriter = null;
	    mFos = null;
	    mOsWriter = null;
	    // The thread ends this executor; an initialize after release makes a new one.
	    final ExecutorService executorService = mExecutorService;
	    mExecutorService = null;
	    
	    (new Thread(new Runnable() {
			@Override
			public void run() {
				if (null != executorService) {
					try {
						executorService.shutdown();
						 // 最多等待10s
						 if (!executorService
					             .awaitTermination(10000, TimeUnit.MILLISECONDS)) {
							 executorService.shutdownNow();
						 }
					} catch (InterruptedException e) {
						e.printStackTrace();
						executorService.shutdownNow();
					}
				}
			}
		})).start();
	}

	/**
	 * The runnable is dropped without notice when there is no executor, that is, when file output
	 * is off or after release. Exceptions from execute, such as a rejection, are printed and
	 * swallowed.
	 */
	public void setExcuteTask(Runnable runnable) {
		try {
			if(null != mExecutorService && null != runnable) {
				mExecutorService.execute(runnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getPkgName() {
		return mPkgName;
	}
	
	public FileOutputStream getFos() {
		return mFos;
	}
	
	public OutputStreamWriter getOsWriter() {
		return mOsWriter;
	}
	
	public BufferedWriter getWriter() {
		return mWriter;
	}
}

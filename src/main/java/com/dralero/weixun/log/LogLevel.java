/*
 * Maps Android logcat priorities to named levels with a text tag, and adds a CLOSE level one above
 * ASSERT that is used to switch logging off.
 */
package com.dralero.weixun.log;

import android.util.Log;

public enum LogLevel {
	VERBOSE(Log.VERBOSE, "VERBOSE"), DEBUG(Log.DEBUG, "DEBUG"),
	INFO(Log.INFO, "INFO"), WARN(Log.WARN, "WARN"),
	ERROR(Log.ERROR, "ERROR"), ASSERT(Log.ASSERT, "ASSERT"),
	/**
	 * CLOSE's value is Log.ASSERT + 1, which is 8. That is higher than every other level, so a
	 * threshold of CLOSE filters every call.
	 */
	CLOSE(Log.ASSERT + 1, "CLOSE");
	
	private int value = Log.VERBOSE;
	private String tag = "DEFAULT";
	
	private LogLevel(int value, String tag) {
		this.value = value;
		// A null or empty tag keeps the field default "DEFAULT".
		if (null != tag && !tag.isEmpty()) {
			this.tag = tag;
		}
	}
	
	public int getValue() {
		return value;
	}
	
	public String getTag() {
		return tag;
	}
	
	public static LogLevel getLogLevel(int value) {
		// Any unknown priority falls back to ERROR. For example, getLogLevel(8) returns CLOSE and
		// getLogLevel(99) returns ERROR.
		LogLevel level = ERROR;
		
		switch (value) {
			case Log.VERBOSE:
				level = VERBOSE;
				break;
				
			case Log.DEBUG:
				level = DEBUG;
				break;
				
			case Log.INFO:
				level = INFO;
				break;
				
			case Log.WARN:
				level = WARN;
				break;
				
			case Log.ASSERT:
				level = ASSERT;
				break;
				
			case Log.ASSERT + 1:
				level = CLOSE;
				break;
				
			case Log.ERROR:
			default:
				level = ERROR;
				break;
		}
		
		return level;
	}
}

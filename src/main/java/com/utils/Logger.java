/*
 * Keeps a logging API with a tag constant and a level setting, but every log method body is empty,
 * so calls run without producing any output.
 */
package com.utils;

// 日志输出已关闭，所有方法均不输出
public class Logger {

	public enum LogLevel {
		VERBOSE, DEBUG, INFO, WARN, ERROR, NOLOG
	};

	public final static String TAG = "Calberio";
	private static int level = 1;

	private Logger() {

	}

	/**
	 * Stores a number for the chosen enum value: VERBOSE 5, DEBUG 4, INFO 2, WARN 1, ERROR 3,
	 * NOLOG 6. The field starts at 1.
	 */
	public static void setLevel(LogLevel aLevel) {
		switch (aLevel) {
		case VERBOSE:
			level = 5;
			break;
		case DEBUG:
			level = 4;
			break;
		case INFO:
			level = 2;
			break;
		case WARN:
			level = 1;
			break;
		case ERROR:
			level = 3;
			break;
		case NOLOG:
			level = 6;
			break;
		default:
			level = 0;
			break;
		}
	}

	/**
	 * Each overload below accepts its arguments and returns at once; nothing is formatted or
	 * written.
	 */
	public static void verbose(String tag, String message) {
	}

	public static void verbose(String tag, String message, Throwable tr) {
	}

	public static void debug(String message) {
	}

	public static void debug(String tag, String message) {
	}

	public static void debug(String tag, String message, Throwable tr) {
	}

	public static void info(String tag, String message) {
	}

	public static void info(String tag, String message, Throwable tr) {
	}

	public static void info(String message) {
	}

	public static void warn(String tag, String message) {
	}

	public static void warn(String tag, String message, Throwable tr) {
	}

	public static void error(String tag, String message) {
	}

	public static void error(String tag, String message, Throwable tr) {
	}

	public static void log(String tag, String message) {
	}

	public static void d(String message) {
	}

	public static void debugWithTag(String tag, String message) {
	}

	public static void logWithTag(String tag, String message) {
	}

}

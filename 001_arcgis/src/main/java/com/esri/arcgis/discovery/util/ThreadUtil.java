package com.esri.arcgis.discovery.util;

import java.util.Map;

/**
 * Thread dump helpers.
 */
public class ThreadUtil
{
	/** @return the stack trace of the current thread */
	public static String getStackTrace()
	{
		return format(Thread.currentThread(), Thread.currentThread().getStackTrace());
	}

	/** @return the stack traces of all live threads */
	public static String getStackTraceForAllThreads()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			sb.append(format(e.getKey(), e.getValue()));
		return sb.toString();
	}

	private static String format(Thread thread, StackTraceElement[] trace)
	{
		StringBuilder sb = new StringBuilder("\"").append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
		for (StackTraceElement element : trace)
			sb.append("\tat ").append(element).append('\n');
		return sb.toString();
	}
}

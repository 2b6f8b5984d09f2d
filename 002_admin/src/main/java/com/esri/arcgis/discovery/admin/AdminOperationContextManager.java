package com.esri.arcgis.discovery.admin;

/**
 * Holds the context of the administrative operation that the current thread runs.
 */
public class AdminOperationContextManager
{
	private static final ThreadLocal<AdminOperationContext> context = new ThreadLocal<AdminOperationContext>();

	public static void registerContext(AdminOperationContext ctx)
	{
		context.set(ctx);
	}

	/** Lets the current thread run in the context of an operation that another thread registered. */
	public static void attachCurrentThreadToContext(AdminOperationContext ctx)
	{
		context.set(ctx);
	}

	public static AdminOperationContext getContext()
	{
		return context.get();
	}

	public static boolean contextExists()
	{
		return context.get() != null;
	}

	public static void unregisterContext()
	{
		context.remove();
	}
}

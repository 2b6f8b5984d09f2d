package com.esri.arcgis.discovery.logging;

/**
 * The Class UserContext.
 */
public class UserContext {

	/** The user name. */
	private static ThreadLocal<String> userName = new InheritableThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return "";
		}
	};

	/**
	 * Sets the user name.
	 * 
	 * @param userContext
	 *            the new user name
	 */
	public static void setUserName(String userContext) {
		userName.set(userContext);
	}

	public static String getUserName() {
		return userName.get();
	}
}

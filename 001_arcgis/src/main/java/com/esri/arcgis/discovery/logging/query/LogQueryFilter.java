package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Log query filter object. It is used to filter messages returned in a
 * querylog.
 * 
 */
public class LogQueryFilter extends JSONObject {
	private static final String keyFourth;
	private static final String keySecond;
	private static final String keyThird;
	public static final String CODES_KEY = "";
	public static final String PIDS_KEY = "";
	public static final String USERS_KEY = "";
	private static final String keyFirst;
	public static final String VALID_SERVER_ADMIN_COMPONENTS;
	public static final String VALID_PORTAL_ADMIN_COMPONENTS;
	private Set<String> machineNames;
	private Set<String> componentNames;
	private Set<String> serviceNames;
	private Set<String> adminComponents;
	private Set<Integer> codes;
	private Set<Integer> pids;
	private Set<String> users;
	private LogQueryType type;
	private static final String[] lookupStrings;

	static {
		keyFirst = decode("");
		keySecond = decode("");
		keyThird = decode("");
		keyFourth = decode("");

		final String[] strings = new String[22];
		strings[0] = decode("\126\036\007\077\153\125\037\041\070\175");
		strings[1] = decode("\105\003\014\071\175");
		strings[2] = decode("\105\003\014\071\175");
		strings[3] = decode("\125\011\032\052\153\124");
		strings[4] = decode("\125\011\032\052\153\124");
		strings[5] = decode("\135\021");
		strings[6] = decode("\105\003\014\071\175");
		strings[7] = decode("\125\011\032\052\147\105\011\033");
		strings[8] = decode("\125\011\032\052\153\124");
		strings[9] = decode("\126\003\032\050\157\112");
		strings[10] = decode("\125\011\032\052\147\105\011\033");
		strings[11] = decode("\123\037\015\056\175");
		strings[12] = decode("\125\011\032\052\147\105\011\033");
		strings[13] = decode("\126\003\032\050\157\112");
		strings[14] = decode("\125\011\032\052\153\124");
		strings[15] = decode("\125\011\032\052\147\105\011\033");
		strings[16] = decode("\125\011\032\052\153\124");
		strings[17] = decode("\125\011\032\052\153\124");
		strings[18] = decode("\125\011\032\052\147\105\011\033");
		strings[19] = decode("\125\011\032\052\147\105\011\033");
		strings[20] = decode("\125\011\032\052\153\124");
		strings[21] = decode("\113\015\013\064\147\110\011\033");
		lookupStrings = strings;

		VALID_SERVER_ADMIN_COMPONENTS = new StringBuilder()
				.append(StringUtil.normalize(decode("\147\010\005\065\140"), StringUtil.UPPER)).append(",")
				.append(StringUtil.normalize(decode("\164\011\033\050"), StringUtil.UPPER)).append(",")
				.append(StringUtil.normalize(decode("\165\003\011\054"), StringUtil.UPPER)).append(",")
				.append(StringUtil.normalize(decode("\165\011\032\052\153\124"), StringUtil.UPPER)).append(",")
				.append(StringUtil.normalize(decode("\142\015\034\075\056\165\030\007\056\153"), StringUtil.UPPER))
				.toString();
		VALID_PORTAL_ADMIN_COMPONENTS = new StringBuilder()
				.append(StringUtil.normalize(decode("\166\003\032\050\157\112"), StringUtil.UPPER)).append(",")
				.append(StringUtil.normalize(decode("\166\003\032\050\157\112\114\051\070\143\117\002"), StringUtil.UPPER)).append(",")
				.append(StringUtil.normalize(decode("\165\004\011\056\147\110\013"), StringUtil.UPPER))
				.toString();
	}

	/**
	 * Reverses the XOR encoding applied to the string constants of this class.
	 */
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 38;
				break;
			case 1:
				mask = 108;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 92;
				break;
			default:
				mask = 14;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates a log query filter from a JSON object represented as a string.
	 * 
	 * @param filterJSON
	 *            The string representation of the JSON object
	 * @param type
	 *            The log query type
	 */
	public LogQueryFilter(final String filterJSON, final LogQueryType type) {
		super((filterJSON != null) ? filterJSON : lookupStrings[5]);
		this.type = type;
		this.getCodes();
	}

	/**
	 * Determines if a log message will pass this filter object. A log message
	 * has a source, code, process and user properties.
	 * 
	 * @param msg
	 *            The log message
	 * @return true if the log message passes; false otherwise
	 */
	public boolean doesMessagePass(final LogMessage msg) {
		final String source = msg.getSource();
		switch (this.type) {
		case SERVER: {
			if (!this.passesComponentFilter(source)
					&& !this.passesAdminFilter(source)) {
				return false;
			}
			if (!this.passesCodeFilter(msg.getCode())) {
				return false;
			}
			if (!this.passesPidFilter(msg.getProcess())) {
				return false;
			}
			break;
		}
		case PORTAL: {
			if (!this.passesAdminFilter(source)) {
				return false;
			}
			if (!this.passesCodeFilter(msg.getCode())) {
				return false;
			}
			if (!this.passesUserFilter(msg.getUser())) {
				return false;
			}
			break;
		}
		default: {
			return false;
		}
		}
		return true;
	}

	/**
	 * Determines if the code property of the filter allows the code value to
	 * pass.
	 * 
	 * @param code
	 *            The value to check
	 * @return true if it passes; false otherwise
	 */
	private boolean passesCodeFilter(final long code) {
		final Set<Integer> codeSet = this.getCodes();
		return codeSet.isEmpty() || codeSet.contains((int) code);
	}

	/**
	 * Determines if the process id property of the filter allows the pid value
	 * to pass.
	 * 
	 * @param pid
	 *            The value to check
	 * @return true if it passes; false otherwise
	 */
	private boolean passesPidFilter(final String pid) {
		if (this.pids == null) {
			this.pids = this.loadIntegerSet(lookupStrings[0]);
		}
		if (this.pids.isEmpty()) {
			return true;
		}
		try {
			final int p = Integer.parseInt(pid);
			return this.pids.contains(p);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Determines if the user name property of the filter allows the user value
	 * to pass.
	 * 
	 * @param user
	 *            The value to check
	 * @return true if it passes; false otherwise
	 */
	private boolean passesUserFilter(final String user) {
		if (this.users == null) {
			this.users = this.loadStringSet(lookupStrings[11]);
		}
		if (this.users.isEmpty()) {
			return true;
		}
		try {
			return this.users.contains(user);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Determines if the component and service names property of the filter
	 * allows the source value to pass.
	 * 
	 * @param source
	 *            The value to check
	 * @return true if it passes; false otherwise
	 */
	private boolean passesComponentFilter(final String source) {
		if (!this.getComponentNames().contains(lookupStrings[10])) {
			return false;
		}
		if (!this.getServiceNames().isEmpty()) {
			if (!this.getServiceNames().contains(source)) {
				final String[] fqSource = ServiceNameBuilder
						.splitClassicFQServiceName(source);
				boolean passes = false;
				final Iterator<String> iter = this.getServiceNames().iterator();
				while (iter.hasNext()) {
					final String fqServiceName = iter.next();
					final String[] fqService = ServiceNameBuilder
							.splitClassicFQServiceName(fqServiceName);
					final boolean fMatch = ((fqService[0] == null && fqSource[0] == null) || fqService[0] != null && fqService[0]
							.equalsIgnoreCase(fqSource[0]));
					final boolean sMatch = ((fqService[1] == null && fqSource[1] == null) || fqService[1]
							.equalsIgnoreCase(fqSource[1]));
					if (fMatch && sMatch) {
						passes = true;
						break;
					}
				}
				if (!passes) {
					return false;
				}
			}
		} else {
			if (this.type == LogQueryType.SERVER
					&& LogQueryFilter.VALID_SERVER_ADMIN_COMPONENTS
							.contains(StringUtil.normalize(source,
									StringUtil.UPPER))) {
				return false;
			}
			if (this.type == LogQueryType.PORTAL
					&& LogQueryFilter.VALID_PORTAL_ADMIN_COMPONENTS
							.contains(StringUtil.normalize(source,
									StringUtil.UPPER))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if the admin component property of the filter allows the source
	 * value to pass.
	 * 
	 * @param source
	 *            The value to check
	 * @return true if it passes; false otherwise
	 */
	private boolean passesAdminFilter(final String source) {
		switch (this.type) {
		case SERVER: {
			if (!this.getComponentNames().contains(lookupStrings[3])) {
				return false;
			}
			if (!this.getAdminComponents().isEmpty()) {
				return this.getAdminComponents().contains(
						StringUtil.normalize(source, StringUtil.UPPER));
			}
			return LogQueryFilter.VALID_SERVER_ADMIN_COMPONENTS
					.contains(StringUtil.normalize(source, StringUtil.UPPER));
		}
		case PORTAL: {
			if (!this.getComponentNames().contains(lookupStrings[4])) {
				return false;
			}
			if (!this.getAdminComponents().isEmpty()) {
				return this.getAdminComponents().contains(
						StringUtil.normalize(source, StringUtil.UPPER));
			}
			return LogQueryFilter.VALID_PORTAL_ADMIN_COMPONENTS
					.contains(StringUtil.normalize(source, StringUtil.UPPER));
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * Retrieves the machines property of the filter object.
	 * 
	 * @return The set of machines names
	 */
	public Set<String> getMachineNames() {
		if (this.machineNames == null) {
			this.machineNames = this.loadStringSet(lookupStrings[21]);
		}
		return this.machineNames;
	}

	/**
	 * Retrieves the codes property of the filter object.
	 * 
	 * @return The set of codes
	 */
	public Set<Integer> getCodes() {
		if (this.codes == null) {
			this.codes = new TreeSet<Integer>();
			final JSONArray codes = this.optJSONArray(lookupStrings[2]);
			if (codes != null) {
				for (int i = 0; i < codes.length(); ++i) {
					final int code = codes.optInt(i, -1);
					if (code != -1) {
						this.codes.add(code);
					} else {
						this.addCodeRange(codes.optString(i), this.codes);
					}
				}
			}
			if (this.codes.isEmpty()) {
				this.addCodeRange(this.optString(lookupStrings[1]), this.codes);
			}
		}
		return this.codes;
	}

	/**
	 * Adds a range of codes to the codes set.
	 * 
	 * @param range
	 *            The range string to add
	 * @param codes
	 *            The codes set to modify
	 */
	private void addCodeRange(final String range, final Set<Integer> codes) {
		if (range == null) {
			return;
		}
		final String[] bounds = range.split("-");
		if (bounds.length == 2) {
			try {
				final int min = Integer.valueOf(bounds[0]);
				final int max = Integer.valueOf(bounds[1]);
				if (max < min) {
					throw new RuntimeException(CommonLogCode.RANGE_INVAILD
							.params(lookupStrings[6]).message());
				}
				for (int i = min; i <= max; ++i) {
					codes.add(i);
				}
			} catch (NumberFormatException dne) {
			}
		}
	}

	/**
	 * Retrieves the service names property of the filter object.
	 * 
	 * @return The set of service names
	 */
	public Set<String> getServiceNames() {
		if (this.serviceNames == null) {
			this.serviceNames = this.loadStringSet(lookupStrings[7]);
		}
		return this.serviceNames;
	}

	/**
	 * Retrieves the component names property of the filter object.
	 * 
	 * @return The set of component names
	 */
	public Set<String> getComponentNames() {
		if (this.componentNames == null) {
			this.componentNames = new TreeSet<String>();
			if (this.type == LogQueryType.PORTAL
					&& this.opt(lookupStrings[13]) != null) {
				this.componentNames.add(lookupStrings[14]);
			}
			if (this.opt(lookupStrings[16]) != null) {
				this.componentNames.add(lookupStrings[17]);
			} else if (this.opt(lookupStrings[15]) == null) {
				this.componentNames.add(lookupStrings[20]);
				this.componentNames.add(lookupStrings[12]);
			}
			if (this.opt(lookupStrings[18]) != null) {
				final Set<String> serviceNames = this.getServiceNames();
				this.componentNames.add(lookupStrings[19]);
				this.componentNames.addAll(serviceNames);
			}
		}
		return this.componentNames;
	}

	/**
	 * Retrieves the administrative component names property of the filter
	 * object.
	 * 
	 * @return The set of admin component names
	 */
	public Set<String> getAdminComponents() {
		switch (this.type) {
		case SERVER: {
			if (this.adminComponents == null) {
				this.adminComponents = new TreeSet<String>();
				for (final String component : this
						.loadStringSet(lookupStrings[8])) {
					if (LogQueryFilter.VALID_SERVER_ADMIN_COMPONENTS
							.contains(StringUtil.normalize(component,
									StringUtil.UPPER))) {
						this.adminComponents.add(StringUtil.normalize(
								component, StringUtil.UPPER));
					}
				}
				break;
			}
			break;
		}
		case PORTAL: {
			if (this.adminComponents == null) {
				this.adminComponents = new TreeSet<String>();
				for (final String component : this
						.loadStringSet(lookupStrings[9])) {
					if (LogQueryFilter.VALID_PORTAL_ADMIN_COMPONENTS
							.contains(StringUtil.normalize(component,
									StringUtil.UPPER))) {
						this.adminComponents.add(StringUtil.normalize(
								component, StringUtil.UPPER));
					}
				}
				break;
			}
			break;
		}
		}
		return this.adminComponents;
	}

	/**
	 * Loads a set of integers from the object using the provided key.
	 * 
	 * @param key
	 *            The key to the set
	 * @return The set of integers
	 */
	private Set<Integer> loadIntegerSet(final String key) {
		final JSONArray items = this.optJSONArray(key);
		final Set<Integer> returnSet = new TreeSet<Integer>();
		if (items == null) {
			return returnSet;
		}
		for (int i = 0; i < items.length(); ++i) {
			final int item = items.optInt(i, -1);
			if (item != -1) {
				returnSet.add(item);
			}
		}
		return returnSet;
	}

	/**
	 * Loads a set of strings from the object using the provided key.
	 * 
	 * @param key
	 *            The key to the set
	 * @return The set of strings
	 */
	private Set<String> loadStringSet(final String key) {
		final JSONArray items = this.optJSONArray(key);
		final Set<String> returnSet = new TreeSet<String>();
		if (items == null) {
			return returnSet;
		}
		for (int i = 0; i < items.length(); ++i) {
			returnSet.add(items.optString(i));
		}
		return returnSet;
	}
}

package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Authenticates the local processes that connect to the JMX server: they must present the secret kept
 * in the etc folder, which the server side creates.
 */
public class AGSAuthenticator implements JMXAuthenticator {

	private static final String USER = "arcgis";
	private static final String SECRET_FILE = "jmx.secret";

	private final File secretFile;

	/**
	 * @param server true on the JMX server's side, which creates the secret when it is missing
	 * @param etcDir the etc folder that holds the secret
	 * @throws IOException if the secret cannot be created
	 */
	public AGSAuthenticator(boolean server, String etcDir) throws IOException {
		secretFile = new File(etcDir, SECRET_FILE);
		if (server && !secretFile.exists()) {
			FileUtil.writeStringToFile(secretFile.getPath(), UUID.randomUUID().toString(), true);
		}
	}

	/**
	 * @return the credentials a client presents: the user name and the secret
	 * @throws IOException if the secret cannot be read
	 */
	public String[] getCredentials() throws IOException {
		return new String[] { USER, FileUtil.readFileAsString(secretFile.getPath()) };
	}

	@Override
	public Subject authenticate(Object credentials) {
		try {
			if (credentials instanceof String[] && Arrays.equals((String[]) credentials, getCredentials())) {
				return new Subject(true, Collections.singleton(new JMXPrincipal(USER)), Collections.emptySet(),
						Collections.emptySet());
			}
		} catch (IOException e) {
			throw new SecurityException(e.getMessage(), e);
		}
		throw new SecurityException("Invalid credentials");
	}
}

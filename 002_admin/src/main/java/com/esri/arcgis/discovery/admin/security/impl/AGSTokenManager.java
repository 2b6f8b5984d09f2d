/*
 * Issues and checks AES-encrypted access tokens. Each token is a '#'-joined text of username,
 * expiry time in epoch milliseconds, an info field and an optional prefixed client id. The
 * constructor reads lifetime limits from admin properties. initialize must then load the key from
 * the configuration map and create the shared cryptographer, which generateToken, validateToken,
 * encrypt and decrypt all use. generateToken passes the request fields through the inner
 * TokenBuilder, which computes the expiry timestamp and the payload. validateToken decrypts the
 * token, splits the payload back into fields and rejects expired tokens; when a client id is
 * present, it checks that id against the caller's IP, forwarded address or referer.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AGSTokenManager implements TokenManager {
	
	// Secret encryption-decryption key used to encrypt the token
	// with AES algorithm
	private String encryptionKey = null;
	
	// The default expiration time in minutes which is added to 
	// current time to get the expiration timestamp
	private int defaultExpirationMinutes = 60;
    
	/**
	 * Upper bound in minutes for a requested lifetime. 60 * 24 is one day, and larger requests are
	 * clamped to it rather than rejected.
	 */
	private int maxExpirationMinutes = 60 * 24;
	
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    /**
     * Built in initialize from the decrypted key and null until then, so every encrypt, decrypt,
     * generate and validate call depends on initialize having succeeded.
     */
    private AESCryptographer cryptographer = null;
    
    /**
     * Property names and prefixes used below, filled once by the static block. Indices are fixed,
     * so the order of that block's steps decides which index holds which value.
     */
    private static final String[] configStrings;

    static {
        // Each pass XORs the current literal's characters with a key that cycles through five
        // values by position, interns the result and stores it at the current index. The state
        // switch then picks the next literal and index, starting at index 0 and ending once index
        // 11 is filled.
        String[] strings = new String[12];
        String[] out = strings;
        int index = 0;
        String current = "\023\071\101\151\134\033\050\130\173\101\030\056\123\167\135\030\067\102\146\126\003\065\112\155\106\002\050";
        int state = -1;
        l0: for (;;) {
            final char[] chars = current.toCharArray();
            final int length = chars.length;
            int key;
            for (int i = 0; length > i; i ++) {
                switch (i % 5) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            final String realString = new String(chars).intern();
            switch (state) {
                case 0:
                    out[index] = realString;
                    out = strings;
                    index = 2;
                    current = "\045\031\141\006";
                    state = 1;
                    continue l0;
                case 1:
                    out[index] = realString;
                    out = strings;
                    index = 3;
                    current = "\045\031\141\006";
                    state = 2;
                    continue l0;
                case 2:
                    out[index] = realString;
                    out = strings;
                    index = 4;
                    current = "\076\014\051";
                    state = 3;
                    continue l0;
                case 3:
                    out[index] = realString;
                    out = strings;
                    index = 5;
                    current = "\044\024\146\132\154\063\067\142\121";
                    state = 4;
                    continue l0;
                case 4:
                    out[index] = realString;
                    out = strings;
                    index = 6;
                    current = "\044\024\146\132\154\063\067\142\121";
                    state = 5;
                    continue l0;
                case 5:
                    out[index] = realString;
                    out = strings;
                    index = 7;
                    current = "";
                    state = 6;
                    continue l0;
                case 6:
                    out[index] = realString;
                    out = strings;
                    index = 8;
                    current = "";
                    state = 7;
                    continue l0;
                case 7:
                    out[index] = realString;
                    out = strings;
                    index = 9;
                    current = "";
                    state = 8;
                    continue l0;
                case 8:
                    out[index] = realString;
                    out = strings;
                    index = 10;
                    current = "\044\024\146\132\154\063\067\142\121";
                    state = 9;
                    continue l0;
                case 9:
                    out[index] = realString;
                    out = strings;
                    index = 11;
                    current = "";
                    state = 10;
                    continue l0;
                case 10:
                    out[index] = realString;
                    configStrings = strings;
                    break l0;
                default:
                    out[index] = realString;
                    out = strings;
                    index = 1;
                    current = "\023\071\101\151\134\033\050\130\144\106\031\073\130\174\106\034\071\111\167\135\036\061\102\147\134\003";
                    state = 0;
                    continue l0;
            }
        }
    }
	
    
	/**
	 * Applies admin-property overrides to both lifetime limits; a non-numeric value throws
	 * NumberFormatException out of the constructor. Values given later to initialize take
	 * precedence, since they are assigned afterwards.
	 */
	public AGSTokenManager()
	{
		String expirationSetting = AdminProperties.get(configStrings[ 0 ]);
		if (expirationSetting != null)
		{
			defaultExpirationMinutes = Integer.parseInt(expirationSetting);
		}
		expirationSetting = AdminProperties.get(configStrings[ 1 ]);
		if (expirationSetting != null)
		{
			maxExpirationMinutes = Integer.parseInt(expirationSetting);
		}
	}
	
	@Override
	public void initialize(Map<String, String> configProps, UserStore users, RoleStore roles) throws AGSSecurityException {
		// Any failure here, including a missing key property or a non-numeric lifetime, is logged
		// as SEVERE and rethrown as AGSSecurityException. If the failure comes before the
		// cryptographer is created, it stays null.
		try {
			if(!configProps.containsKey(configStrings[ 10 ]))
				throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(configStrings[ 5 ]).message());
			
			encryptionKey = configProps.get(configStrings[ 6 ]);
			// The configured key may itself be stored encrypted for the default AESCryptographer.
			// If decrypting throws SecurityException, the raw configured value is used as the key
			// instead.
			try
			{
				encryptionKey = new AESCryptographer().decrypt(encryptionKey);
			}
			catch (SecurityException exp)
			{
			}
			cryptographer = new AESCryptographer(encryptionKey);
			
			// These overrides replace the values set by the constructor; parse errors fall to the
			// outer handler.
			if(configProps.containsKey(configStrings[ 7 ]))		
				maxExpirationMinutes = Integer.parseInt(configProps.get(configStrings[ 11 ]));
			
			if(configProps.containsKey(configStrings[ 8 ]))
				defaultExpirationMinutes = Integer.parseInt(configProps.get(configStrings[ 9 ]));
		} catch(Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
			throw new AGSSecurityException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
		}
	}
	
	/**
	 * This method generates the encrypted token from the
	 * data in the given token parameters.
	 * 
	 * @param tokenParams
	 * @return
	 * @throws AGSSecurityException 
	 */
	@Override
	public Token generateToken(TokenParams tokenParams) throws AGSSecurityException {
		String username = tokenParams.getUsername();
		String clientId = tokenParams.getClient();
		String requestorId = tokenParams.getId();
		String expiration = tokenParams.getExpires();
		String customData = tokenParams.getInfo();
		
		Token token = null;
		// The chain calls setId before setExpires, because formatExpiration reads id to decide
		// whether a lifetime above the default is allowed. Any builder failure, including an
		// unknown client type, becomes AGSSecurityException with TOKEN_GEN_FAILED.
		try {
			TokenBuilder tb = new TokenBuilder();
			token = tb.setUsername(username).setClient(clientId).setId(requestorId).setInfo(customData).setExpires(expiration).buildAndEncrypt(cryptographer);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, e);
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, e);
		}
		
		return token;
	}

	/**
	 * This method parses the input Token string and validates
	 * the Token against the request parameters sent in the 
	 * RequestParams object.
	 * 
	 * @param tokenString
	 * @param req
	 * @throws InvalidTokenException
	 * @throws AGSSecurityException 
	 */
    @Override
	public TokenParams validateToken(final String tokenString, final RequestParams req) throws InvalidTokenException, AGSSecurityException {
        String username = null;
        String expires = null;
        String refererOrIP = null;
        String clientName = null;
        String decTokenStr;
        // Any decryption failure is reported as InvalidTokenException carrying only the
        // decryption-failure message, not the cause.
        try {
            // decrypt the cipher to get the plain text to validate
            decTokenStr = cryptographer.decrypt(tokenString);
        }
        catch (Exception exc) {
            throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
        }
        // The limit of 4 keeps any further '#' inside the fourth field. Example: 'u1#5000#x#y'
        // gives four parts. With exactly three parts the third field is dropped, and with only
        // two, clientName stays null, so in both cases the origin check is skipped.
        final String[] parts = decTokenStr.split("#", 4);
        if (parts != null && parts.length >= 4) {
            username = parts[ 0 ];
            expires = parts[ 1 ];
            refererOrIP = ((parts[ 2 ] != null) ? parts[ 2 ].trim() : null);
            clientName = ((parts[ 3 ] != null) ? parts[ 3 ].trim() : null);
        }
        else if (parts != null && parts.length >= 2) {
            username = parts[ 0 ];
            expires = parts[ 1 ];
        }
        // A missing or non-numeric expiry makes isNotExpired throw AGSSecurityException, which is
        // reported as INVALID_TOKEN. An exception that is already an InvalidTokenException passes
        // through unchanged.
        try {
            if (!isNotExpired(expires)) {
                throw new ExpiredTokenException(AgsadminLogCode.TOKEN_EXPIRED.message());
            }
        }
        catch (InvalidTokenException ex) {
            throw ex;
        }
        catch (AGSSecurityException ex2) {
            throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
        }
        try {
            // Only tokens with a fourth field are tied to an origin. A mismatch throws from
            // checkRequestOrigin and is wrapped as InvalidTokenException; the boolean result is
            // not used here.
            if (clientName != null) {
                checkRequestOrigin(clientName, req);
            }
        }
        catch (Exception ex3) {
            throw new InvalidTokenException(ex3);
        }
        // The third field is returned as info and the fourth as id, matching buildPayload's order.
        // Token holds the decrypted plain payload, not the cipher text.
        final TokenParams tParams = new TokenParams();
        tParams.setUsername(username);
        tParams.setExpires(expires);
        tParams.setInfo(refererOrIP);
        tParams.setId(clientName);
        tParams.setToken(decTokenStr);
        return tParams;
    }

	/**
	 * The plain text input will be converted to cipher using
	 * AES algorithm.
	 * 
	 * @param plainText
	 * @return
	 */
	@Override
	public String encrypt(String plainText) {
		// UnsupportedEncodingException is wrapped in RuntimeException so callers need not handle a
		// checked exception.
		try {
			return cryptographer.encrypt(plainText);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Mirrors encrypt with the same key and likewise needs initialize to have run.
	 */
	@Override
	public String decrypt(String cipherString) {
		try {
			return cryptographer.decrypt(cipherString);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method takes the expiration epoch time in milliseconds and
	 * returns true if it still lies in the future.
	 * 
	 * @param expiration
	 * @return
	 * @throws AGSSecurityException 
	 */
	private boolean isNotExpired(String expiration) throws AGSSecurityException
	{
		if(expiration == null) {
			throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());
		}
		
		// The expiry text is read as epoch milliseconds and compared with the current clock.
		Calendar expirationTime = new GregorianCalendar();
		try {
			expirationTime.setTimeInMillis(Long.parseLong(expiration));
		} catch (NumberFormatException nfe) {
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(nfe.getMessage()).message());
		}
		long expTimeMillis  = expirationTime.getTimeInMillis();
		
		Calendar currentTime = new GregorianCalendar();
		long curTimeMillis = currentTime.getTimeInMillis();
		
		// The comparison is strict, so a token whose expiry equals the current millisecond counts
		// as expired. Example: expiry 5000 is valid at time 4999 but not at 5000.
		if(curTimeMillis < expTimeMillis)
			return true;
		else
			return false;
	}
	
	/**
	 * Check if both the request and token refer to same user by checking the 
	 * remote ip and the referer. If the token client does not match the request
	 * host or if the tokens referer does not match the request referer, the token
	 * is not valid and an exception is thrown. The cip and referer are compared
	 * on a sub-string match basis only.
	 * 
	 * @param cip
	 * @param req
	 * @return
	 * @throws AGSSecurityException 
	 */
	private boolean checkRequestOrigin(String cip, RequestParams req) throws AGSSecurityException
	{		
		// Returns false only when either argument is null; every other outcome is true or an
		// exception.
		if(req == null || cip == null)
			return false;
		else if(cip.startsWith(configStrings[ 4 ]))
		{
			String host = req.getRemoteIPAddr();
			if(host != null && cip.indexOf(host) != -1)
				return true;
			
			// If the direct address does not match, the forwarded-for value from the request is
			// tried the same way.
			host = req.getxForwardedFor();
			if(host != null && cip.indexOf(host) != -1)
				return true;
		}	
		else if(cip.startsWith(configStrings[3]))	
		{
			// The prefix is stripped using the length of configStrings[2], and the remainder must
			// appear somewhere in the request's referer.
			String referer = req.getReferer();
			if(referer != null && referer.indexOf(cip.substring(configStrings[ 2 ].length())) != -1)
				return true;
		}
		
		// Reached when no prefix matches, or when no request value contained the stored id.
		throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
	}

    /**
     * An inner class, so formatExpiration can read the enclosing manager's lifetime limits.
     * generateToken creates one builder per call.
     */
    private class TokenBuilder {
		String username = null;
		/**
		 * Stays empty if setExpires is never called, in which case Token receives an empty expiry.
		 */
		String expires = "";
		String info = null;
		String client = null;
		String id = null;
		
		private static final String[] builderStrings;

        static {
            // Uses the same decoding loop as the outer table, with its own five key values, and
            // fills indices 0 through 6 in order.
            String[] strings = new String[7];
            String[] out = strings;
            int index = 0;
            String current = "\131\036\024";
            int state = -1;
            l0: for (;;) {
                final char[] chars = current.toCharArray();
                final int length = chars.length;
                int key;
                for (int i = 0; length > i; i ++) {
                    switch (i % 5) {
                        case 0:
                            key = 48;
                            break;
                        case 1:
                            key = 110;
                            break;
                        case 2:
                            key = 58;
                            break;
                        case 3:
                            key = 71;
                            break;
                        default:
                            key = 3;
                            break;
                    }
                    chars[i] = (char)(chars[i] ^ key);
                }
                final String realString = new String(chars).intern();
                switch (state) {
                    case 0:
                        out[index] = realString;
                        out = strings;
                        index = 2;
                        current = "\102\013\113\062\146\103\032\123\067";
                        state = 1;
                        continue l0;
                    case 1:
                        out[index] = realString;
                        out = strings;
                        index = 3;
                        current = "\102\013\134\042\161\102\013\110";
                        state = 2;
                        continue l0;
                    case 2:
                        out[index] = realString;
                        out = strings;
                        index = 4;
                        current = "\023";
                        state = 3;
                        continue l0;
                    case 3:
                        out[index] = realString;
                        out = strings;
                        index = 5;
                        current = "\131\036";
                        state = 4;
                        continue l0;
                    case 4:
                        out[index] = realString;
                        out = strings;
                        index = 6;
                        current = "\102\013\134\151";
                        state = 5;
                        continue l0;
                    case 5:
                        out[index] = realString;
                        builderStrings = strings;
                        break l0;
                    default:
                        out[index] = realString;
                        out = strings;
                        index = 1;
                        current = "\102\013\134\042\161\125\034";
                        state = 0;
                        continue l0;
                }
            }
        }
		
		public TokenBuilder() {}
		
		public TokenBuilder setUsername(String username) {
			this.username = username;
			return this;
		}
		
		/**
		 * The timestamp is computed immediately, so id must already be set when the lifetime
		 * exceeds the default.
		 */
		public TokenBuilder setExpires(String expireTimeinMinutes) throws AGSSecurityException {
			expires = formatExpiration(expireTimeinMinutes);
			return this;
		}
		
		public TokenBuilder setInfo(String info) {
			this.info = info;
			return this;
		}
		
		public TokenBuilder setClient(String client) {
			this.client = client;
			return this;
		}
		
		public TokenBuilder setId(String id) {
			this.id = id;
			return this;
		}
		
		private String buildPayload() {
			String cid = id;
			// when both client and id are given, the id gets a prefix by client type
			if(client != null && id != null)
			{
				if(client.equalsIgnoreCase(builderStrings[ 1 ]) || client.equalsIgnoreCase(builderStrings[ 3 ]))
				{
					cid = builderStrings[ 6 ] + cid;
				}
				else if(client.equalsIgnoreCase(builderStrings[ 2 ]) || client.equalsIgnoreCase(builderStrings[ 5 ]))
				{
					cid = builderStrings[ 0 ] + cid;
				}
				else
				{
					throw new RuntimeException();
				}
			}
			
			// Layout is username#expires, then '#' plus info, or the fixed builderStrings[4] text
			// when info is null or empty, then '#' plus cid only when cid is non-empty.
			// validateToken splits on the same separator.
			return new StringBuilder().append(username).append("#").append(expires).append(((info != null && info.length() > 0) ? ("#" + info) : builderStrings[ 4 ])).append(((cid != null && cid.length() > 0) ? ("#" + cid) : "")).toString();
		}
		
		private String formatExpiration(String expirationTimeinMins) throws AGSSecurityException {
			String timeStamp = "";
			Calendar calObj = new GregorianCalendar();
			int timeMins = 0;
			
			// A null request uses the default lifetime and skips the client-id check.
			if(expirationTimeinMins == null) 
			{
				calObj.add(Calendar.MINUTE, defaultExpirationMinutes);
				timeStamp = String.valueOf(calObj.getTimeInMillis());
				return timeStamp;
			}
			
			try 
			{
				   // Non-numeric text such as '1h' is rejected as INVALID_EXPIRATION_TIME.
				   timeMins = Integer.parseInt(expirationTimeinMins);
			}
			catch (NumberFormatException nfe) 
			{
				throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
			}
			
			
			// Example with limits 60 and 1440: '2000' is clamped to 1440. With id null, that
			// exceeds 60 and throws CLIENT_ID_MISSING_FOR_TOKEN, while '30' yields now plus 30
			// minutes in milliseconds.
			if(timeMins > maxExpirationMinutes)
				timeMins = maxExpirationMinutes;
			
			if(timeMins > defaultExpirationMinutes && id == null)
			{
				throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());
			}
			else if(timeMins <= 0)
			{
					throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
			}
			calObj.add(Calendar.MINUTE, timeMins);
			timeStamp = String.valueOf(calObj.getTimeInMillis());
			return timeStamp;
		}
		
		/**
		 * The returned Token carries the encrypted payload plus the plain expiry milliseconds, so
		 * callers can read the expiry without decrypting.
		 */
		public Token buildAndEncrypt(AESCryptographer cryptographer) throws Exception {
			String tokenContent = buildPayload();
			tokenContent = cryptographer.encrypt(tokenContent);
			return new Token(tokenContent, expires);
		}
		
	}
}

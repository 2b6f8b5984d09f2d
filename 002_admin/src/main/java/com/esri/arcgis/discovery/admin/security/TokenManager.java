/*
 * Interface for issuing and validating tokens and encrypting text; callers call initialize before
 * the other methods.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues and validates tokens.
 */
public interface TokenManager
{
	/**
	 * The shown factory passes only a sharedKey setting and null user and role stores.
	 */
	void initialize(Map<String, String> configProps, UserStore users, RoleStore roles) throws AGSSecurityException;

	Token generateToken(TokenParams tokenParams) throws AGSSecurityException;

	TokenParams validateToken(String tokenString, RequestParams req) throws InvalidTokenException, AGSSecurityException;

	String encrypt(String plainText);

	String decrypt(String cipherString);
}

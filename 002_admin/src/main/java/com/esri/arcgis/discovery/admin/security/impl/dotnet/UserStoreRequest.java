package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import java.util.Map;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.admin.security.User;

/**
 * A request of a user store to its .NET utility object: its type and the values that type takes.
 */
public class UserStoreRequest extends Request
{
	private static final long serialVersionUID = 1L;

	public enum UserStoreRequestType
	{
		INITIALIZE, IS_READ_ONLY, ADD_USER, UPDATE_USER, DELETE_USER, VALIDATE_USER, GET_USER, GET_ALL_USERS_PAGED,
		GET_ALL_USERS_WITH_FILTER, GET_TOTAL_USERS
	}

	public final UserStoreRequestType type;
	public Map<String, String> props;
	public User user;
	public String userName;
	public String password;
	public String filter;
	public int startIndex;
	public int pageSize;
	public int maxCount;

	public UserStoreRequest(UserStoreRequestType type)
	{
		super(RequestTarget.SERVER_OBJECT);
		this.type = type;
	}
}

package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import java.util.ArrayList;
import java.util.List;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

/**
 * The answer of a .NET utility object to a user store request.
 */
public class UserStoreResponse extends Response
{
	private static final long serialVersionUID = 1L;

	public boolean isReadOnly;
	public boolean isUserValid;
	public User user;
	public List<User> listOfUsers = new ArrayList<User>();
	public boolean hasMore;
	public long totalUsers;
}

package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

/**
 * Stand-in for the .NET side of DotNetUserStore: a utility object of another runtime (.NET), not here, that
 * keeps the users. This one answers the UserStoreRequest types from an in-memory user list. It needs 002_admin's
 * and 004_servicelib's types, which the stubs module cannot use, so 002_admin compiles it with its sources.
 */
public class DotNetUserStoreProvider extends UnicastRemoteObject implements UtilityObject
{
	private static final long serialVersionUID = 1L;

	private final String id = UUID.randomUUID().toString();
	private final List<User> users = new ArrayList<User>();

	public DotNetUserStoreProvider() throws RemoteException
	{
	}

	public void init(Map<String, String> properties)
	{
	}

	public String getID()
	{
		return id;
	}

	public synchronized Response handleRequest(Request request) throws AGSException
	{
		UserStoreRequest req = (UserStoreRequest) request;
		UserStoreResponse res = new UserStoreResponse();
		User user = find(req.user != null ? req.user.getUsername() : req.userName);
		switch (req.type)
		{
		case ADD_USER:
			if (user != null)
				throw new AGSException("The user " + user.getUsername() + " exists.");
			users.add(req.user);
			break;
		case UPDATE_USER:
			users.set(users.indexOf(user), req.user);
			break;
		case DELETE_USER:
			users.remove(user);
			break;
		case VALIDATE_USER:
			res.isUserValid = user != null && user.getPassword().equals(req.password);
			break;
		case GET_USER:
			res.user = user == null ? null : new User(user.getUsername(), null);
			break;
		case GET_ALL_USERS_PAGED:
		case GET_ALL_USERS_WITH_FILTER:
			int count = req.type == UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED ? req.pageSize : req.maxCount;
			List<User> found = new ArrayList<User>();
			for (User u : users)
				if (req.filter == null || u.getUsername().toLowerCase().contains(req.filter.toLowerCase()))
					found.add(new User(u.getUsername(), null));
			int end = Math.min(found.size(), req.startIndex + count);
			res.listOfUsers.addAll(found.subList(Math.min(req.startIndex, end), end));
			res.hasMore = end < found.size();
			break;
		case GET_TOTAL_USERS:
			res.totalUsers = users.size();
			break;
		default:
			// INITIALIZE, IS_READ_ONLY: a store that takes new users
		}
		return res;
	}

	private User find(String username)
	{
		for (User u : users)
			if (u.getUsername().equalsIgnoreCase(username))
				return u;
		return null;
	}

	public void shutdown() throws RemoteException
	{
		UnicastRemoteObject.unexportObject(this, true);
	}
}

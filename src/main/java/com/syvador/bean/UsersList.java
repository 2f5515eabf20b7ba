package com.syvador.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper that hands a list of users through an Intent extra. The list may hold null
 * entries (loading markers).
 */
public class UsersList implements Serializable
{

	private static final long	serialVersionUID	= 7795117360285493061L;

	private List<User>			userList;

	public List<User> getUserList()
	{
		return userList;
	}

	public void setUserList(List<User> userList)
	{
		this.userList = userList;
	}
}

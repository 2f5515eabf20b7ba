/*
 * Holds one user's profile and relationship data as a serializable bean of independent getters and
 * setters. Follower and following counts, flags and the conversation id are stored as given, with
 * nothing derived or checked between them. There is no equals or hashCode override, so instances
 * compare by reference, and two objects with the same userID stay distinct in sets.
 */
package com.syvador.bean;

import java.io.Serializable;

public class User implements Serializable
{

	private static final long	serialVersionUID	= -7664317248057455838L;

	/**
	 * userID and idUtente are separate String fields; nothing here keeps them in step, so each
	 * must be set by the caller.
	 */
	private String				gender, name, imageURL, userID, email, location;

	private String				idUtente, locationId, lang;

	/**
	 * idConv is boxed and reads null until a conversation id is assigned.
	 */
	private Long				idConv;

	/**
	 * The counts default to 0 and are stored as given, never recomputed from other fields.
	 */
	private long				numFollowers, numFollowing, numPlaceFollowed, numPhoto;

	/**
	 * Each flag defaults to false. The is/set accessor pairs below expose them as the properties
	 * "followed", "notQdnUser", "clicked", "header" and "follower".
	 */
	private boolean				isFollowed, notQdnUser, clicked, header, isFollower;

	private String				state;

	public String getIdUtente()
	{
		return idUtente;
	}

	public void setIdUtente(String idUtente)
	{
		this.idUtente = idUtente;
	}

	public Long getIdConv()
	{
		return idConv;
	}

	public void setIdConv(Long idConv)
	{
		this.idConv = idConv;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	/**
	 * Because this setter is setFollowed, bean tools and expression languages address the property
	 * as "followed".
	 */
	public void setFollowed(boolean isFollowed)
	{
		this.isFollowed = isFollowed;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public long getNumFollowers()
	{
		return numFollowers;
	}


	public long getNumPlaceFollowed()
	{
		return numPlaceFollowed;
	}


	public void setNumPlaceFollowed(long numPlaceFollowed)
	{
		this.numPlaceFollowed = numPlaceFollowed;
	}

	public void setNumFollowers(long numFollowers)
	{
		this.numFollowers = numFollowers;
	}

	public boolean isFollowed()
	{
		return isFollowed;
	}

	public long getNumFollowing()
	{
		return numFollowing;
	}

	public void setNumFollowing(long numFollowing)
	{
		this.numFollowing = numFollowing;
	}

	public long getNumPhoto()
	{
		return numPhoto;
	}

	public void setNumPhoto(long numPhoto)
	{
		this.numPhoto = numPhoto;
	}

	public boolean isNotQdnUser()
	{
		return notQdnUser;
	}

	public void setNotQdnUser(boolean notQdnUser)
	{
		this.notQdnUser = notQdnUser;
	}

	public boolean isClicked()
	{
		return clicked;
	}

	public void setClicked(boolean clicked)
	{
		this.clicked = clicked;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public boolean isHeader()
	{
		return header;
	}

	public void setHeader(boolean header)
	{
		this.header = header;
	}

	public String getLocationId()
	{
		return locationId;
	}

	public void setLocationId(String locationId)
	{
		this.locationId = locationId;
	}

	public boolean isFollower()
	{
		return isFollower;
	}

	public void setFollower(boolean isFollower)
	{
		this.isFollower = isFollower;
	}

	public String getLang()
	{
		return lang;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

}

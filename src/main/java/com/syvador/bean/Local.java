package com.syvador.bean;

import java.io.Serializable;

/**
 * Serializable bean of a place. Equality rests on idLuogoFB alone, so a Local carrying only that id
 * finds the same place in a list.
 */
public class Local implements Serializable
{

	private static final long	serialVersionUID	= 3518094715063218871L;

	/**
	 * Boxed, so null means no value.
	 */
	private Long				idLuogo, idLuogoFB;

	private String				name, city, street, category;

	/**
	 * Kept as the strings the server sends.
	 */
	private String				latitude, longitude;

	private boolean				followed, visited, clicked;

	private long				numFollowers, numPhoto, numPhotogallery, numVisite;

	public Long getIdLuogo()
	{
		return idLuogo;
	}

	public void setIdLuogo(Long idLuogo)
	{
		this.idLuogo = idLuogo;
	}

	public Long getIdLuogoFB()
	{
		return idLuogoFB;
	}

	public void setIdLuogoFB(Long idLuogoFB)
	{
		this.idLuogoFB = idLuogoFB;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public boolean isFollowed()
	{
		return followed;
	}

	public void setFollowed(boolean followed)
	{
		this.followed = followed;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public boolean isClicked()
	{
		return clicked;
	}

	public void setClicked(boolean clicked)
	{
		this.clicked = clicked;
	}

	public long getNumFollowers()
	{
		return numFollowers;
	}

	public void setNumFollowers(long numFollowers)
	{
		this.numFollowers = numFollowers;
	}

	public long getNumPhoto()
	{
		return numPhoto;
	}

	public void setNumPhoto(long numPhoto)
	{
		this.numPhoto = numPhoto;
	}

	public long getNumPhotogallery()
	{
		return numPhotogallery;
	}

	public void setNumPhotogallery(long numPhotogallery)
	{
		this.numPhotogallery = numPhotogallery;
	}

	public long getNumVisite()
	{
		return numVisite;
	}

	public void setNumVisite(long numVisite)
	{
		this.numVisite = numVisite;
	}

	@Override
	public boolean equals(Object o)
	{
		return this == o || (o instanceof Local && idLuogoFB != null && idLuogoFB.equals(((Local) o).idLuogoFB));
	}

	@Override
	public int hashCode()
	{
		return idLuogoFB == null ? 0 : idLuogoFB.hashCode();
	}
}

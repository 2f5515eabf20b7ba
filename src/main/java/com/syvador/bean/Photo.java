/*
 * Holds one photo record as a serializable bean of plain accessors. Identity rests on idFoto
 * compared without regard to case, and hashCode lowercases the id so the two stay consistent. All
 * counters are primitive longs, so they read 0 rather than null when never set.
 */
package com.syvador.bean;

import java.io.Serializable;

public class Photo implements Serializable
{
	private static final long	serialVersionUID	= -7414415929116896448L;

	/**
	 * idFoto is a String here, unlike the Long idFoto in Notification, so moving a value between
	 * the two needs an explicit conversion.
	 */
	private String				idFoto, post, username, idUtenteFB, idLuogoFB;

	private String				pathPhotoFB, dataPhotogallery,dataInsFoto,orario, locale;

	/**
	 * These primitive counters cannot be null and start at 0; a missing count from a source is
	 * indistinguishable from zero.
	 */
	private long				numTags, priorita, idSerata, click, numCommenti, numLikes, numPhotos;

	private String				percorso;

	private boolean				isLike;

	public String getIdFoto()
	{
		return idFoto;
	}

	public void setIdFoto(String idFoto)
	{
		this.idFoto = idFoto;
	}

	public long getIdSerata()
	{
		return idSerata;
	}

	public void setIdSerata(long idSerata)
	{
		this.idSerata = idSerata;
	}

	public long getPriorita()
	{
		return priorita;
	}

	public void setPriorita(long priorita)
	{
		this.priorita = priorita;
	}

	public long getClick()
	{
		return click;
	}

	public void setClick(long click)
	{
		this.click = click;
	}

	public long getNumCommenti()
	{
		return numCommenti;
	}

	public void setNumCommenti(long numCommenti)
	{
		this.numCommenti = numCommenti;
	}

	public long getNumLikes()
	{
		return numLikes;
	}

	public void setNumLikes(long numLikes)
	{
		this.numLikes = numLikes;
	}

	/**
	 * isLike/setLike make bean tools see the property as "like", not "isLike".
	 */
	public boolean isLike()
	{
		return isLike;
	}

	public void setLike(boolean isLike)
	{
		this.isLike = isLike;
	}

	public String getIdUtenteFB()
	{
		return idUtenteFB;
	}

	public void setIdUtenteFB(String idUtenteFB)
	{
		this.idUtenteFB = idUtenteFB;
	}

	public long getNumTags()
	{
		return numTags;
	}

	public void setNumTags(long numTags)
	{
		this.numTags = numTags;
	}

	public String getOrario()
	{
		return orario;
	}

	public void setOrario(String orario)
	{
		this.orario = orario;
	}

	public String getIdLuogoFB()
	{
		return idLuogoFB;
	}

	public void setIdLuogoFB(String idLuogoFB)
	{
		this.idLuogoFB = idLuogoFB;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	/**
	 * Matches only another Photo whose idFoto equals this one ignoring case, so "IMG7" equals
	 * "img7". When this idFoto is null, only the same instance matches, through the this == other
	 * check.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof Photo)) return false;
		Photo other = (Photo) o;

		return this == other || this.idFoto != null && this.idFoto.equalsIgnoreCase(other.idFoto);

	}

	/**
	 * Lowercasing with Locale.ROOT makes the hash independent of the JVM default locale. For
	 * example, "IMG7" and "img7" both hash as "img7", which matches the case-insensitive equals.
	 */
	public int hashCode()
	{
		return idFoto == null ? 0 : idFoto.toLowerCase(java.util.Locale.ROOT).hashCode();
	}

	public String getPost()
	{
		return post;
	}

	public void setPost(String post)
	{
		this.post = post;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPathPhotoFB()
	{
		return pathPhotoFB;
	}

	public void setPathPhotoFB(String pathPhotoFB)
	{
		this.pathPhotoFB = pathPhotoFB;
	}

	public String getDataPhotogallery()
	{
		return dataPhotogallery;
	}

	public void setDataPhotogallery(String dataPhotogallery)
	{
		this.dataPhotogallery = dataPhotogallery;
	}

	public String getDataInsFoto()
	{
		return dataInsFoto;
	}

	public void setDataInsFoto(String dataInsFoto)
	{
		this.dataInsFoto = dataInsFoto;
	}

	public String getPercorso()
	{
		return percorso;
	}

	public void setPercorso(String percorso)
	{
		this.percorso = percorso;
	}

	public long getNumPhotos()
	{
		return numPhotos;
	}

	public void setNumPhotos(long numPhotos)
	{
		this.numPhotos = numPhotos;
	}

}

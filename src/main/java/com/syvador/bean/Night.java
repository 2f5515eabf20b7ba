package com.syvador.bean;

import java.io.Serializable;

/**
 * Serializable bean of a night (a photo gallery of a place on a date).
 */
public class Night implements Serializable
{

	private static final long	serialVersionUID	= -2270934455158832094L;

	/**
	 * Boxed, so null means no value.
	 */
	private Long				id;

	private String				data, locale, percorsoFoto;

	private long				numPhoto;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getPercorsoFoto()
	{
		return percorsoFoto;
	}

	public void setPercorsoFoto(String percorsoFoto)
	{
		this.percorsoFoto = percorsoFoto;
	}

	public long getNumPhoto()
	{
		return numPhoto;
	}

	public void setNumPhoto(long numPhoto)
	{
		this.numPhoto = numPhoto;
	}
}

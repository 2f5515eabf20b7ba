package com.syvador.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper that hands a list of photos through an Intent extra. The list may hold
 * null entries.
 */
public class PhotoList implements Serializable
{

	private static final long	serialVersionUID	= 4410364327862130418L;

	private List<Photo>			photoList;

	public PhotoList(List<Photo> photoList)
	{
		this.photoList = photoList;
	}

	public List<Photo> getPhotoList()
	{
		return photoList;
	}
}

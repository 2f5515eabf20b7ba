package com.syvador.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper that hands a list of places through an Intent extra.
 */
public class LocalList implements Serializable
{

	private static final long	serialVersionUID	= -1937706245502394715L;

	private List<Local>			localList;

	public LocalList(List<Local> localList)
	{
		this.localList = localList;
	}

	public List<Local> getLocalList()
	{
		return localList;
	}
}

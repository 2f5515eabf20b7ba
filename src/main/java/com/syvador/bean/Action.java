package com.syvador.bean;

import java.io.Serializable;

/**
 * Serializable bean of an action on places (its id, how many times it was done, and its row state).
 */
public class Action implements Serializable
{

	private static final long	serialVersionUID	= -5150621398240936117L;

	/**
	 * The id is a primitive int, so it travels as an int extra and compares with ==.
	 */
	private int					id, resId;

	private long				number;

	private String				description;

	private boolean				checked, disabled;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getResId()
	{
		return resId;
	}

	public void setResId(int resId)
	{
		this.resId = resId;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}
}

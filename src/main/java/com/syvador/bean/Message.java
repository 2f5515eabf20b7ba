/*
 * Holds one message record as a serializable bean whose accessors only read or write their own
 * field. The one piece of logic is identity: equals and hashCode look only at messageId. Two
 * instances built separately for the same id therefore count as one entry in hash-based sets and
 * maps, whatever their other fields hold.
 */
package com.syvador.bean;

import java.io.Serializable;

public class Message implements Serializable
{
	/**
	 * An explicit value keeps serialized streams readable after fields are added or removed;
	 * changing it makes earlier streams fail with InvalidClassException.
	 */
	private static final long	serialVersionUID	= 7502696091383444242L;

	/**
	 * These boxed ids read null, not 0, until set, and equals treats a null messageId as matching
	 * nothing.
	 */
	private Long		        messageId,  convID, messageRecipientID;

	/**
	 * numNewMessages is kept as text, so a caller must parse it before doing arithmetic with it.
	 */
	private String		        messageUser, messageRecipient, message, data, ora, numNewMessages;

	private String		        oraVis, dataVis;

	private boolean		        stato, visible;

	private boolean isNew;
	
	private boolean last;
	
	/**
	 * Bean introspection derives the property name "new" from isNew/setNew, not "isNew".
	 */
	public boolean isNew()
	{
		return isNew;
	}
	
	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}
	
	public boolean isLast()
	{
		return last;
	}
	
	public void setLast(boolean last)
	{
		this.last = last;
	}
	
	private String		        pathPhotoFB;
	
	private String		        recipientPathPhotoFB;
	
	private Long		        messageUserID;
	
	public String getRecipientPathPhotoFB()
	{
		return recipientPathPhotoFB;
	}

	public void setRecipientPathPhotoFB(String recipientPathPhotoFB)
	{
		this.recipientPathPhotoFB = recipientPathPhotoFB;
	}

	public Long getMessageUserID()
	{
		return messageUserID;
	}

	public void setMessageUserID(Long messageUserID)
	{
		this.messageUserID = messageUserID;
	}

	public String getNumNewMessages()
	{
		return numNewMessages;
	}

	public void setNumNewMessages(String numNewMessages)
	{
		this.numNewMessages = numNewMessages;
	}

	public String getPathPhotoFB()
	{
		return pathPhotoFB;
	}

	public void setPathPhotoFB(String pathPhotoFB)
	{
		this.pathPhotoFB = pathPhotoFB;
	}

	public Long getConvID()
	{
		return convID;
	}

	public void setConvID(Long convID)
	{
		this.convID = convID;
	}

	public Long getMessageRecipientID()
	{
		return messageRecipientID;
	}

	public void setMessageRecipientID(Long messageRecipientID)
	{
		this.messageRecipientID = messageRecipientID;
	}

	public String getMessageRecipient()
	{
		return messageRecipient;
	}

	public void setMessageRecipient(String messageRecipient)
	{
		this.messageRecipient = messageRecipient;
	}

	public String getDataVis()
	{
		return dataVis;
	}

	public void setDataVis(String dataVis)
	{
		this.dataVis = dataVis;
	}

	public String getOraVis()
	{
		return oraVis;
	}

	public void setOraVis(String oraVis)
	{
		this.oraVis = oraVis;
	}

	public boolean isStato()
	{
		return stato;
	}

	public void setStato(boolean stato)
	{
		this.stato = stato;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public Long getMessageId()
	{
		return messageId;
	}

	public void setMessageId(Long messageId)
	{
		this.messageId = messageId;
	}

	public String getMessageUser()
	{
		return messageUser;
	}

	public void setMessageUser(String messageUser)
	{
		this.messageUser = messageUser;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public String getOra()
	{
		return ora;
	}

	public void setOra(String ora)
	{
		this.ora = ora;
	}
	
	/**
	 * True only when the argument is a Message and both messageIds are non-null and equal. For
	 * example, two instances with messageId 42L and different text are equal, while an instance
	 * whose messageId is null equals no object, itself included.
	 */
	public boolean equals(Object o)
	{
		Message others = o instanceof Message ? (Message)o : null;
		
		return this.messageId != null && others != null && others.messageId !=null ? this.messageId.equals(others.messageId) : false;
		
	}

	/**
	 * Returns 0 for a null id and otherwise the Long hash, so any two objects that equals accepts
	 * share a hash code.
	 */
	public int hashCode()
	{
		return messageId == null ? 0 : messageId.hashCode();
	}

}

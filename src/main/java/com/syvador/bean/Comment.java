package com.syvador.bean;

import java.io.Serializable;

/**
 * Serializable bean of a comment on a photo.
 */
public class Comment implements Serializable
{

	private static final long	serialVersionUID	= 6009841317252911427L;

	/**
	 * Boxed, so null means no value.
	 */
	private Long				commentId, userId, photoId;

	private String				commentUser, comment, data, ora;

	public Long getCommentId()
	{
		return commentId;
	}

	public void setCommentId(Long commentId)
	{
		this.commentId = commentId;
	}

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public Long getPhotoId()
	{
		return photoId;
	}

	public void setPhotoId(Long photoId)
	{
		this.photoId = photoId;
	}

	public String getCommentUser()
	{
		return commentUser;
	}

	public void setCommentUser(String commentUser)
	{
		this.commentUser = commentUser;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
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
}

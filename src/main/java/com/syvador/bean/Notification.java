/*
 * Carries one notification's data as a serializable bean; each accessor reads or writes its own
 * field with no validation or conversion. Ids come in mixed forms: idAction and commentDel are
 * ints that read 0 until set, the Long ids read null, and idUtenteFB and idOwnerTag are text.
 * There is no equals or hashCode override, so two instances are equal only when they are the same
 * object, and collections cannot merge duplicates by idNotifica.
 */
package com.syvador.bean;

import java.io.Serializable;

public class Notification implements Serializable
{

	/**
	 * A fixed value keeps previously serialized notifications deserializable when fields change.
	 * Newly added fields come back as null, 0 or false.
	 */
	private static final long	serialVersionUID	= 6406991024883378753L;

	/**
	 * These ints default to 0, so an unset value cannot be told apart from an explicit 0.
	 */
	private int		           idAction, commentDel;

	/**
	 * Null means unset here. Assigning a null one to a primitive long throws NullPointerException
	 * on unboxing.
	 */
	private Long					idFoto, idPhotogallery,lastIdNotifica, idNotifica;

	private String		        percorsoFoto, idUtenteFB, username,pathPhotoFB;

	/**
	 * data, ora and dataPhotogallery are stored as plain strings, so any date or time format comes
	 * from whoever sets them.
	 */
	private String		        data, ora, luogo,dataPhotogallery,commento,idOwnerTag,usernameOwnerTag,photoOwnerTag;

	/**
	 * Both flags default to false. The accessors isBanner and isBannerActive expose them as the
	 * bean properties "banner" and "bannerActive".
	 */
	private boolean				banner, bannerActive;

	private String				titleBanner, descBanner, linkBanner;

	public int getIdAction()
	{
		return idAction;
	}

	public void setIdAction(int idAction)
	{
		this.idAction = idAction;
	}

	public Long getIdFoto()
	{
		return idFoto;
	}

	public void setIdFoto(Long idFoto)
	{
		this.idFoto = idFoto;
	}

	public String getPercorsoFoto()
	{
		return percorsoFoto;
	}

	public void setPercorsoFoto(String percorsoFoto)
	{
		this.percorsoFoto = percorsoFoto;
	}

	public String getIdUtenteFB()
	{
		return idUtenteFB;
	}

	public void setIdUtenteFB(String idUtenteFB)
	{
		this.idUtenteFB = idUtenteFB;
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

	public String getLuogo()
	{
		return luogo;
	}

	public void setLuogo(String luogo)
	{
		this.luogo = luogo;
	}

	public String getDataPhotogallery()
	{
		return dataPhotogallery;
	}

	public void setDataPhotogallery(String dataPhotogallery)
	{
		this.dataPhotogallery = dataPhotogallery;
	}

	public Long getIdPhotogallery()
	{
		return idPhotogallery;
	}

	public void setIdPhotogallery(Long idPhotogallery)
	{
		this.idPhotogallery = idPhotogallery;
	}

	public String getCommento()
	{
		return commento;
	}

	public void setCommento(String commento)
	{
		this.commento = commento;
	}

	public Long getLastIdNotifica()
	{
		return lastIdNotifica;
	}

	public void setLastIdNotifica(Long lastIdNotifica)
	{
		this.lastIdNotifica = lastIdNotifica;
	}

	public Long getIdNotifica()
	{
		return idNotifica;
	}

	public void setIdNotifica(Long idNotifica)
	{
		this.idNotifica = idNotifica;
	}

	public String getIdOwnerTag()
	{
		return idOwnerTag;
	}

	public void setIdOwnerTag(String idOwnerTag)
	{
		this.idOwnerTag = idOwnerTag;
	}

	public String getUsernameOwnerTag()
	{
		return usernameOwnerTag;
	}

	public void setUsernameOwnerTag(String usernameOwnerTag)
	{
		this.usernameOwnerTag = usernameOwnerTag;
	}

	public String getPhotoOwnerTag()
	{
		return photoOwnerTag;
	}

	public void setPhotoOwnerTag(String photoOwnerTag)
	{
		this.photoOwnerTag = photoOwnerTag;
	}

	/**
	 * commentDel is an int rather than a boolean, so callers compare it against numbers, and its
	 * default is 0.
	 */
	public int getCommentDel()
	{
		return commentDel;
	}

	public void setCommentDel(int commentDel)
	{
		this.commentDel = commentDel;
	}

	public boolean isBanner()
	{
		return banner;
	}

	public void setBanner(boolean banner)
	{
		this.banner = banner;
	}

	public boolean isBannerActive()
	{
		return bannerActive;
	}

	public void setBannerActive(boolean bannerActive)
	{
		this.bannerActive = bannerActive;
	}

	public String getTitleBanner()
	{
		return titleBanner;
	}

	public void setTitleBanner(String titleBanner)
	{
		this.titleBanner = titleBanner;
	}

	public String getDescBanner()
	{
		return descBanner;
	}

	public void setDescBanner(String descBanner)
	{
		this.descBanner = descBanner;
	}

	public String getLinkBanner()
	{
		return linkBanner;
	}

	public void setLinkBanner(String linkBanner)
	{
		this.linkBanner = linkBanner;
	}

}

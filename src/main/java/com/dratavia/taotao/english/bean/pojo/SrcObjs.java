package com.dratavia.taotao.english.bean.pojo;

/**
 * Shared by several question types; each fills only its own fields.
 */
public class SrcObjs {
	//公用字段
	public String id;
	public String info;
	//点读机扩展字段
	public String playBottom;
	//src image
	public Pos pos;
	public Size size;
	//合唱扩展字段
	public String type;
	public String bigImage;
	public String headPhone;
	public String audio;
	//theatre big pic size
	public BigImageSize bigImageSize;
}

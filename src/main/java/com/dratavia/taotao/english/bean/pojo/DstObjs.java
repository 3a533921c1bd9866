/*
 * Target frame made of an id, size, position, optional float coordinates and a match range.
 */
package com.dratavia.taotao.english.bean.pojo;

public class DstObjs {
	public String id;
	public Size size;
	public Pos pos;
	/**
	 * Boxed Float, so null can mean the coordinate is unset.
	 */
	public Float dstX;
	public Float dstY;
	//动物乐园Ai路线拖动匹配的目标框
	public MatchRange matchRange;
}

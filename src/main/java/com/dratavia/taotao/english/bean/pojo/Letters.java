/*
 * One letter piece with a position, a size, three resource ids and a completion flag.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Letters {
	public Pos pos;
	public Size size;
	public String imageID;
	public String maskViewID;
	public String pointsID;
	//是否已经完成合成
	public boolean isSuccess;
}

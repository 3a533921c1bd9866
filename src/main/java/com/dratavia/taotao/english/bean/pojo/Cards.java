/*
 * One card with an id, front and back images, audio, position and size.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Cards {
	public String id;
	public String image;
	public String back_image;
	public Pos pos;
	public String audio;
	public Size size;
}

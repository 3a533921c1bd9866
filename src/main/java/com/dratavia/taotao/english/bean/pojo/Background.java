/*
 * Lesson background, given as an image url or resource id, with size and display-size objects.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Background {
	public String url;
	public String resourceID;
	public Size size;
	public ShowSize showsize;
}

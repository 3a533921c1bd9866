/*
 * Width and height as floats, referenced by SrcObjs for a large image.
 */
package com.dratavia.taotao.english.bean.pojo;

/**
 * 传入图片的大小比例
 */
public class BigImageSize {
	public float width;
	public float height;
}

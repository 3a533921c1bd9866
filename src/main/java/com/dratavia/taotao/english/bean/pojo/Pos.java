/*
 * Point with boxed Float x and y; the no-arg constructor leaves both null.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Pos {
	public Float x;
	public Float y;

	public Pos(Float x, Float y) {
		this.x = x;
		this.y = y;
	}

	public Pos() {

	}
}

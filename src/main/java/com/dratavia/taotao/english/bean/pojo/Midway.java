/*
 * Midway trigger made of a type, an info string and an int time.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Midway {
	public String type;
	public String info;
	public int time;
}

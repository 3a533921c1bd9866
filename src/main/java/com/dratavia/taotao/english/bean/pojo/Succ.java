/*
 * Success feedback, described by a type string and an info string.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Succ {
	public String type;
	public String info;
}

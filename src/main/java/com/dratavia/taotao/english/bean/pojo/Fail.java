/*
 * Failure feedback, described by a type string and an info string.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Fail {
	public String type;
	public String info;
}

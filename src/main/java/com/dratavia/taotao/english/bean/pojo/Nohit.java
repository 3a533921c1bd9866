/*
 * No-hit feedback, made of a type string and an audio clip.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Nohit {
	public String type;
	public Audio audio;
}

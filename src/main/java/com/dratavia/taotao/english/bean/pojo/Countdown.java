/*
 * Countdown feedback holding an int time, an audio clip, a resource id and a screen position.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Countdown {
	public int time;
	public Audio audio;
	public String resourceID;
	public Pos pos;
}

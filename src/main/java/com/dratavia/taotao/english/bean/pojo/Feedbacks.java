/*
 * Groups the feedback variants for one action; any variant not set stays null.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Feedbacks {
	public Countdown countdown;
	public Succ succ;
	public Fail fail;
	public Nohit nohit;
	public Hit hit;
	public Timeout timeout;
	//中途语音题目启动器
	public Midway midway;
}

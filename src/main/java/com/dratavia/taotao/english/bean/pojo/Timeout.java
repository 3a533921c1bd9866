/*
 * Gives the timeout feedback a type string and an int time.
 */
package com.dratavia.taotao.english.bean.pojo;

/**
 * "timeout" 无操作超时字段
 */
public class Timeout {
	public String type;
	public int time;
}

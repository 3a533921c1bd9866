/*
 * Audio resource id with an int length, used by the hit, no-hit and countdown feedback types.
 */
package com.dratavia.taotao.english.bean.pojo;

//语音题右侧音框
public class Audio {
	public String resourceID;
	public int length;
}

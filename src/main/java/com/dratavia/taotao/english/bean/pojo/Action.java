/*
 * Public-field data holder for one question step in a lesson. It holds its ids, type strings, a
 * nested ActionDetail, pass state, retry count, progress time and knowledge entries.
 */
package com.dratavia.taotao.english.bean.pojo;

import com.dratavia.taotao.english.bean.OtherInfo;

import java.util.List;

public class Action {
	public String actionID;
	public String objectID;
	public String actionType;
	public String subActionType;
	public String comment;
	public ActionDetail detail;
	public boolean isFinished;//是否通过该题目
	public OtherInfo otherInfo;
	//星题使用字段
	public int starSubject;
	public int retryTimes;
	public List<Knowledge> knowledge;
	// 题目进展的时间点
	public float offsetTime;
	public String jsonPath;

	/**
	 * Leaves out subActionType, offsetTime and jsonPath, so two actions that differ only in those
	 * fields print the same text.
	 */
	@Override
	public String toString() {
		return "Action{" +
				"actionID='" + actionID + '\'' +
				", objectID='" + objectID + '\'' +
				", actionType='" + actionType + '\'' +
				", comment='" + comment + '\'' +
				", detail=" + detail +
				", isFinished=" + isFinished +
				", otherInfo=" + otherInfo +
				", starSubject=" + starSubject +
				", retryTimes=" + retryTimes +
				", knowledge=" + knowledge +
				'}';
	}
}

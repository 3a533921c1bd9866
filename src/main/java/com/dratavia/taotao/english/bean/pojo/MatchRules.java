/*
 * Drag-match rule that pairs a src id with a dst id, plus an outcome flag.
 */
package com.dratavia.taotao.english.bean.pojo;

public class MatchRules {
	// 拖拽匹配字段
	public String src;
	public String dst;
	public boolean isSuccess;
	public String type;
	public String info;
}

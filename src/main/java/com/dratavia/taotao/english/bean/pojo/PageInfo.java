/*
 * Page display info: a topic picture and an int border flag. toString prints both.
 */
package com.dratavia.taotao.english.bean.pojo;

public class PageInfo {
	public String topicPic;
	public int borderShow;// 是否显示边框

	@Override
	public String toString() {
		return "PageInfo{" +
				"topicPic='" + topicPic + '\'' +
				", borderShow=" + borderShow +
				'}';
	}
}

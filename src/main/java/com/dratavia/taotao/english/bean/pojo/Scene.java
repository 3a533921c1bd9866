/*
 * One scene in a lesson with its type, index, timeline, media url, progress, page info, videos and
 * results.
 */
package com.dratavia.taotao.english.bean.pojo;

import java.util.List;

public class Scene {
	public String type;
	public String sceneIndex;//场景列表中的索引
	public int starSubjectCount;
	public Timeline timeline;
	//复用字段
	public String m3u8Url;
	public int isFinished;// 进度回传
	public PageInfo pageInfo;
	//合唱排练题目个数
	public int currentStarCount;
	public List<String> studentVideo;// 宝宝视频
	public ResultInfo resultInfo;
	//合唱视频合成收费
	public Float pageCost;
	/**
	 * Separate from the int isFinished above; the two names differ only in case.
	 */
	public boolean isfinished;
	@Override
	public String toString() {
		// Prints only the prefix and the index, e.g. index "3" gives Scene3.
		return "Scene" + sceneIndex;
	}
}

package com.dratavia.taotao.english.bean.pojo;

/**
 *  showEffectsType  显示特效的类型
 *  duration  该动画进行过程所用时长
 *
 */
public class ShowEffects {
	public String showEffectsType;
	/**
	 * duration is a String, so any number in it must be parsed before use.
	 */
	public String duration;
}

package com.dratavia.taotao.english.bean.pojo;

/**
 *  pos: [x，y]
 *  size: [width,height]
 */
public class MatchRange {
	/**
	 * Both fields are null until set, so reading them needs a null check.
	 */
	public Pos pos;
	public Size size;
}

/*
 * Hit feedback that carries only an audio clip.
 */
package com.dratavia.taotao.english.bean.pojo;

public class Hit {
	public Audio audio;

}

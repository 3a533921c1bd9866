/*
 * Knowledge entry that maps one key to a list of string values; toString prints both.
 */
package com.dratavia.taotao.english.bean.pojo;

import java.util.List;

public class Knowledge {
	public String key;
	public List<String> value;

	@Override
	public String toString() {
		return "Knowledge{" +
				"key='" + key + '\'' +
				", value=" + value +
				'}';
	}
}

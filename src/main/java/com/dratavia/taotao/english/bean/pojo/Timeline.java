/*
 * Holds the lists of nodes and links that make up a timeline.
 */
package com.dratavia.taotao.english.bean.pojo;

import java.util.List;

public class Timeline {

	public List<Node> nodes;
	public List<Link> links;

}

/*
 * Course identifiers and prefixes; Level, Unit and Lesson are capitalised string fields.
 */
package com.dratavia.taotao.english.bean.pojo;

public class CourseInfo {
	public String courseID;
	public String sayNamePrefix;
	public String Level;
	public String Unit;
	public String Lesson;
	public String webPrefix;
}

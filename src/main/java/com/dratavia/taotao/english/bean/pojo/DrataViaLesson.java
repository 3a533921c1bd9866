/*
 * Root of a lesson, holding titles, counts, sizes, course info, background and the ordered scene
 * list.
 */
package com.dratavia.taotao.english.bean.pojo;

import com.dratavia.taotao.english.bean.OtherInfo;

import java.util.List;

public class DrataViaLesson {
	 public String courseBeginTime;
	 public int replayModel;
	 public String courseTitle;
	 //题目个数
	 public Integer subjectCount = null;
	 public int sceneCount;
	 public Background background;
	 public Size main_size;
	 public Size course_size;
	 public CourseInfo courseInfo;
	 public List<Scene> sceneList;
	 /**
	  * Defaults to "android" unless it is overwritten.
	  */
	 public String reportBy = "android";
	 public OtherInfo otherInfo;

}

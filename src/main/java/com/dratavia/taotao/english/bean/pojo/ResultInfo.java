/*
 * Scoring result made of completion, score, accuracy and fluency floats, extra info and a nullable
 * count.
 */
package com.dratavia.taotao.english.bean.pojo;

import com.dratavia.taotao.english.bean.OtherInfo;

public class ResultInfo {
    //场景分数，合唱，口算需要使用
    public float completion;
    public float score;
    public float accuracy;  // 准确率
    public float fluency;  //流利度
    public OtherInfo otherInfo;
    public Integer smileNum;//合唱表情数
}

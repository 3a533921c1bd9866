/*
 * Public-field bag of parameters for one action. One object carries fields for many question
 * kinds: target frames, source frames, match rules, cards, text and audio, timing, display effects
 * and extension fields. Any field that a given kind does not use stays at its default: null for
 * objects and 0 for ints.
 */
package com.dratavia.taotao.english.bean.pojo;

import com.dratavia.taotao.english.bean.AnswerDetail;
import com.dratavia.taotao.english.bean.AnswerHit;
import com.dratavia.taotao.english.bean.DisappearEffect;
import com.dratavia.taotao.english.bean.DownButton;
import com.dratavia.taotao.english.bean.OpsWords;
import com.dratavia.taotao.english.bean.SpeechService;
import com.dratavia.taotao.english.bean.UnisoundPhonics;

import java.util.List;

public class ActionDetail {
	// dst frame
	public DstObjs rect;
	public Pos tapPoint;
    public Pos end_center_pos;
	public List<DstObjs> dstObjs;// 匹配数组里目标框
	// src frame
	public SrcObjs src;
	public List<SrcObjs> srcObjs;
	// 拓展匹配字段
	public MatchRules rule;
	public List<MatchRules> matchRules;
	public String matchType;
	// q done button
	public DownButton doneButton;

	public List<Cards> cards;
	public String isPhonics;
	// 新发音
	public UnisoundPhonics unisound_phonics;
	/**
	 * An int flag rather than a boolean, so any non-zero value is possible.
	 */
	public int is_markGreen;
	public String phonics;
	public String sentence;
	// 音频收听题目
	public String voiceUrl;
	// 新删除题
	public String url;
	// star jump
	public int animType;
	// 切分成单个字母
	public List<Letters> letters;
	// q feedback
	public Feedbacks feedbacks;

	// 结束动画
	public ShowEffects showEffects;
	// animal test
	public AnswerDetail answerDetail2;
	public List<AnswerHit> hits;
	public List<AnswerHit> hits_increased;
	public String answer;
	public String answer2;

	// time
	public int beginTime;
	public int endTime;
	public float length;
	// 判断是否是图片渐变消失
	public DisappearEffect disappearEffect;
	// 判断是否是图片缩小到目标框
	public ZoomEffects zoomEffects;
	// 判断是否自定义图片尺寸
	public Size size;
	// 星球题判断是否是防止恢复到屏幕中心
	public int toCenter;
	//判断图片是否放大显示 规定参数
	public ShowSize showsize;
	//星球题是否压缩当前图到目标框[新删除题]
	public int restoreOption;
	//合成题合成结果图片的地址
	public String resourceID;

	/*****************************************火箭发射扩展字段********************************/
	public String timerResourceID;//计时器resourceID
	public int countdown;//倒计时
	public int noShow;//是否需要展示
	/**
	 * Kept as a String, unlike countdown, which is an int, so any numeric use has to parse it.
	 */
	public String maintainDuration;//保持时间

	/*****************************************端午热身扩展字段********************************/
	public Timeline timeline;
	// 判断录音播放完后是否是捕虫网闪烁
	public int isRound;
    //录音题语音题
	public String tail_interval;
	public List<Long> sayNameTime;

	//点读机扩展字段
	public List<OpsWords> opsWords;
	/**
	 * Arrays here stay null until they are assigned, so callers must check for null before
	 * indexing.
	 */
	public int[] selectIndex ;
	/**
	 * A boxed Integer, so null can mean unset, unlike the int fields, which default to 0.
	 */
	public Integer courseTeacherExchange;//课堂老师交换宝宝作品情况
	public String[] resourceIDs;
	public int[] wrongWordIndex;
	public String fatherID;

	public String function;
	public String judgeFunction;
	public String judgeType;
	public int index;
	public List<Pos> linepoints;
	public String params;
	public Pos pos;
	public ResultInfo resultInfo;
	/**
	 * Separate from Action.retryTimes; each class keeps its own count.
	 */
	public int retryTimes;
	public String showText;
	public List<SpeechService> speechServices2;
}

/*
 * Four selection states for a word view, each holding an integer argb; because argb is a var,
 * changing it affects every use of that constant.
 */
package com.dratavia.taotao.english.bean

enum class WrongWordsTextViewStatus(var argb: Int) {

    NORMAL(15263713),//白色背景
    HAND_SELECTED(16773820),//黄色背景
    MACHINE_RIGHT_SELECTED(3324270), //绿色
    MACHINE_WRONG_SELECTED(16761795)  //亮红色
}

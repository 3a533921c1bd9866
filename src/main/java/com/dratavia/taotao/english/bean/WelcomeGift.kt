/*
 * Welcome gift settings: a type, two button labels, several URLs, a title and a landscape flag;
 * only activityURL may be null.
 */
package com.dratavia.taotao.english.bean

data class WelcomeGift(var type: String,var firstButtonName:String,var secondButtonName:String,var showType:Int,var pageShowURL:String,var pageURL:String,var picURL:String,var title:String,var landscape:Boolean,var activityURL:String?)

/*
 * Holds a gift's lock, use and show flags, two image URLs and a message.
 */
package com.dratavia.taotao.english.bean

data class NodeGift(var giftLocked: Boolean, var giftImgURL: String, var giftUsed: Boolean,
                    var giftShow: Boolean, var giftBoxImgURL: String, var giftMsg: String)

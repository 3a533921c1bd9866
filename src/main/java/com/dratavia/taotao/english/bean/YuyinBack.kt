/*
 * Groups a Scene, an action type and ID, a list of Knowledge items and a reply string into one
 * mutable value.
 */
package com.dratavia.taotao.english.bean

import com.dratavia.taotao.english.bean.pojo.Knowledge
import com.dratavia.taotao.english.bean.pojo.Scene

data class YuyinBack(var scene: Scene,var actionType: String,var actionID:String,
                         var knowledge: List<Knowledge>,var backAnswer:String)

/*
 * Groups a Pos and a Size into one mutable data class.
 */
package com.dratavia.taotao.english.bean

import com.dratavia.taotao.english.bean.pojo.Pos
import com.dratavia.taotao.english.bean.pojo.Size

data class DownButton(
        var pos: Pos,
        var size: Size
)

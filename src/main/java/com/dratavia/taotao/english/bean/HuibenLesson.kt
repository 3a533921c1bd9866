/*
 * Groups a nullable type with a list of HuibenDetails and one non-null HuibenFurther.
 */
package com.dratavia.taotao.english.bean

data class HuibenLesson(
    var type:String?,
    var picbook:List<HuibenDetails>,
    var further:HuibenFurther
)

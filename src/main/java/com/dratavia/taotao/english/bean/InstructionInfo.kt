/*
 * Pairs a Long id and type string with a non-null InstructionInfoDetail; every field is mutable.
 */
package com.dratavia.taotao.english.bean

data class InstructionInfo (
        var id:Long,
        var type:String,
        var detail:InstructionInfoDetail
)

/*
 * Mutable data holder pairing an exam URL, a list of Exam entries and an integer state; generated
 * equals and hashCode compare all three.
 */
package com.dratavia.taotao.english.bean

data class ExamRecord(
	var examUrl: String,
	var levelExamRecord: List<Exam>,
	var state: Int
)

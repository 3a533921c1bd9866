/*
 * Groups a user's profile fields and course counters into one mutable data class, with generated
 * equals, hashCode, copy and toString.
 */
package com.dratavia.taotao.english.bean

/**
 * Each of the nineteen properties is a non-null var without a default, so every value must be
 * passed at construction, and generated equality compares all of them.
 */
data class User(var code: Int,
                var gender: String,
                var nickname: String,
                var photo: String,
                var eng_name: String,
                var age: Int,
                var birth: Long,
                var stars: Int,
                var hasWX: Int,
                var course_position: CoursePosition,
                var grapes: Int,
                var remaining: Int,
                var phoneNum: String,
                var learned: Int,
                var pauseButton: Int,
                var rewards_url: String,
                var rewards_num: Int,
                var lessonSchedulingURL: String,
                var residueCourseNum: Int) {
}

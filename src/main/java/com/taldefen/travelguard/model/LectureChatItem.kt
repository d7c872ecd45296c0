/*
 * Holds one question, its answer and a preformatted time label.
 */
package com.taldefen.travelguard.model

data class LectureChatItem(
    val id: String,
    val question: String,
    val answer: String,
    val timeLabel: String
)

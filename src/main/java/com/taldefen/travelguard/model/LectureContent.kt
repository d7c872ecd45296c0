/*
 * Bundles one group's lecture: titles, audio and cover URLs, duration label and suggested
 * questions.
 */
package com.taldefen.travelguard.model

data class LectureContent(
    val groupId: String,
    val scenicName: String,
    val title: String,
    val subtitle: String,
    val audioUrl: String,
    val durationLabel: String,
    val coverUrl: String,
    val questions: List<String>
)

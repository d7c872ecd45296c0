package com.taldefen.travelguard.data

import com.taldefen.travelguard.model.AlertLevel
import com.taldefen.travelguard.model.ChatMessage
import com.taldefen.travelguard.model.ConversationPreview
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.ItineraryItem
import com.taldefen.travelguard.model.LectureContent
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.util.formatDateTimeText
import java.util.Locale
import org.json.JSONObject

class AppRepository {
    /**
     * Maps one alert object from several payload shapes. Missing keys become empty strings or
     * defaults rather than failing.
     */
    private fun mapAlert(groupId: String, item: JSONObject): SafetyAlert {
        val type = item.optString("alertType").ifBlank { item.optString("type") }.ifBlank { item.optString("title") }
        // The level is upper-cased after the key fallback, so "high" from any of the three keys
        // matches. Upper-casing leaves the Chinese value unchanged.
        val rawLevel = item.optString("alertLevel").ifBlank {
            item.optString("level").ifBlank {
                item.optString("severity")
            }
        }.uppercase(Locale.ROOT)
        // Any level not listed, including a blank or missing one, maps to WARNING. Only these four
        // values raise an alert to CRITICAL.
        val level = when (rawLevel) {
            "CRITICAL", "HIGH", "RED", "严重" -> AlertLevel.CRITICAL
            else -> AlertLevel.WARNING
        }
        val memberName = item.optString("nickname").ifBlank {
            item.optString("memberName").ifBlank {
                item.optString("userName").ifBlank {
                    item.opt("userId")?.toString().orEmpty()
                }
            }
        }
        // A missing offlineSeconds becomes 5, not 0. The lost-contact text therefore always has a
        // duration to show.
        val offlineSeconds = item.optInt("offlineSeconds", 5)
        // batteryLevel takes precedence over batteryPercent. A result of 0 is read as unknown, and
        // the description then uses the wording without a percentage.
        val batteryPercent = item.optInt("batteryLevel", item.optInt("batteryPercent", 0))
        // As with battery, 0 means no distance was sent, so the out-of-fence text omits the metre
        // figure.
        val distanceMeters = item.optInt("distanceM", item.optInt("distanceMeters", 0))
        // The local type parameter shadows the outer type. For unknown types the label falls back
        // to the payload title, then the raw type, then a generic label.
        fun callerLabel(type: String) = when (type) {
            "out_of_fence" -> "出圈预警"
            "low_battery" -> "低电量预警"
            "lost_contact" -> "离线预警"
            else -> item.optString("title").ifBlank { type.ifBlank { "安全预警" } }
        }
        val title = callerLabel(type)
        // Explicit message or content text always overrides the generated description. The
        // generated text is only used when both are blank.
        val description = item.optString("message").ifBlank { item.optString("content") }.ifBlank {
            when (type) {
                "out_of_fence" -> if (distanceMeters > 0) "$memberName 已离开安全范围，当前距离约 ${distanceMeters}m" else "$memberName 已离开安全范围，请及时确认"
                "low_battery" -> if (batteryPercent > 0) "$memberName 当前电量 ${batteryPercent}% ，请及时确认" else "$memberName 电量较低，请及时确认"
                "lost_contact" -> "$memberName 超过 ${formatSecondsForDisplay(offlineSeconds)} 未上报位置，请及时确认"
                else -> title
            }
        }
        // The status is lower-cased so "CLOSED" or "Resolved" still counts. An explicit resolved
        // boolean overrides anything derived from the status.
        val status = item.optString("alertStatus").ifBlank { item.optString("status") }.lowercase(Locale.ROOT)
        return SafetyAlert(
            id = item.opt("id")?.toString() ?: item.opt("alertId")?.toString().orEmpty(),
            groupId = groupId,
            memberId = item.opt("memberId")?.toString() ?: item.opt("userId")?.toString().orEmpty(),
            memberName = memberName,
            title = title,
            description = description,
            level = level,
            timeLabel = formatDateTimeText(
                item.optString("createdAtLabel").ifBlank {
                    item.optString("startedAt").ifBlank {
                        item.optString("createdAt").ifBlank {
                            item.optString("serverTime")
                        }
                    }
                },
                "刚刚"
            ),
            resolved = item.optBoolean(
                "resolved",
                status == "closed" || status == "resolved" || status == "recovered"
            ),
            alertType = type
        )
    }

    /**
     * The conversation id prefers the payload id, then conversationId, then targetUserId. If none
     * is present, the id is empty.
     */
    private fun mapConversation(item: JSONObject): ConversationPreview {
        return ConversationPreview(
            conversationId = item.opt("id")?.toString()
                ?: item.opt("conversationId")?.toString()
                ?: item.opt("targetUserId")?.toString().orEmpty(),
            title = item.optString("title").ifBlank {
                item.optString("name").ifBlank {
                    item.optString("targetName").ifBlank { "会话" }
                }
            },
            subtitle = item.optString("subtitle").ifBlank {
                item.optString("lastMessage").ifBlank {
                    item.optString("lastContent").orEmpty()
                }
            },
            timeLabel = formatDateTimeText(
                item.optString("timeLabel").ifBlank {
                    item.optString("updatedAt").ifBlank {
                        item.optString("lastTime").ifBlank {
                            item.optString("createdAt").orEmpty()
                        }
                    }
                }
            ),
            unreadCount = item.optInt("unreadCount", 0)
        )
    }

    private fun mapChatMessage(conversationId: String, item: JSONObject): ChatMessage {
        // Without a session, currentUserId is null. A message with no sender id also gives null,
        // so the two compare equal: it is labelled "我" and counted as mine.
        val currentUserId = getSession()?.userId?.toString()
        val senderUserId = item.opt("senderUserId")?.toString()
            ?: item.opt("userId")?.toString()
            ?: item.opt("fromUserId")?.toString()
        // Every field tries several payload keys in a fixed order. The first non-blank value wins,
        // and org.json's optString returns "" for a missing key.
        return ChatMessage(
            id = item.opt("id")?.toString() ?: item.opt("messageId")?.toString() ?: "msg-${System.currentTimeMillis()}",
            conversationId = conversationId,
            senderName = item.optString("senderName").ifBlank {
                item.optString("userName").ifBlank {
                    if (senderUserId == currentUserId) "我" else "对方"
                }
            },
            content = item.optString("content").ifBlank {
                item.optString("message").ifBlank {
                    item.optString("text").orEmpty()
                }
            },
            timeLabel = formatDateTimeText(
                item.optString("timeLabel").ifBlank {
                    item.optString("createdAt").ifBlank {
                        item.optString("serverTime").orEmpty()
                    }
                }
            ),
            isMine = senderUserId == currentUserId || item.optBoolean("mine", false)
        )
    }

    private fun mapItinerary(groupId: String, item: JSONObject): ItineraryItem {
        return ItineraryItem(
            id = item.opt("id")?.toString() ?: item.opt("itineraryId")?.toString() ?: "it-${System.nanoTime()}",
            groupId = groupId,
            startTime = formatDateTimeText(
                item.optString("startTime").ifBlank {
                    item.optString("time").ifBlank {
                        item.optString("beginTime").orEmpty()
                    }
                }
            ),
            endTime = formatDateTimeText(
                item.optString("endTime").ifBlank {
                    item.optString("finishTime").orEmpty()
                }
            ),
            title = item.optString("title").ifBlank {
                item.optString("name").ifBlank {
                    item.optString("spotName").orEmpty()
                }
            },
            subtitle = item.optString("subtitle").ifBlank {
                item.optString("description").ifBlank {
                    item.optString("remark").orEmpty()
                }
            },
            location = item.optString("location").ifBlank {
                item.optString("address").orEmpty()
            },
            status = item.optString("status").ifBlank {
                item.optString("state").orEmpty()
            }
        )
    }

    /**
     * groupId and userId from the payload win over the arguments. When they are absent, the report
     * is attributed to the current session's user.
     */
    private fun mapHealthReport(groupId: String, item: JSONObject): HealthReport {
        return HealthReport(
            id = item.opt("id")?.toString() ?: item.opt("reportId")?.toString() ?: "health-${System.currentTimeMillis()}",
            groupId = item.opt("groupId")?.toString() ?: groupId,
            userId = item.opt("userId")?.toString() ?: getSession()?.userId?.toString().orEmpty(),
            userName = item.optString("userName").ifBlank {
                item.optString("memberName").ifBlank {
                    getSession()?.displayName.orEmpty()
                }
            },
            status = item.optString("status").ifBlank {
                item.optString("bodyStatus").ifBlank { "未填写" }
            },
            temperature = item.optString("temperature").ifBlank { item.optString("temp") },
            symptoms = optStringList(item, "symptoms"),
            remark = item.optString("remark").ifBlank { item.optString("note").orEmpty() },
            createdAtLabel = formatDateTimeText(
                item.optString("createdAtLabel").ifBlank {
                    item.optString("createdAt").ifBlank {
                        item.optString("serverTime")
                    }
                },
                "刚刚"
            )
        )
    }

    /**
     * The lecture reads only the first entry of items, lectures or spots. When there is no such
     * array, it reads the object itself.
     */
    private fun mapLecture(groupId: String, item: JSONObject): LectureContent {
        val items = extractArray(item, "items", "lectures", "spots")
        val first = items?.optJSONObject(0) ?: item
        return LectureContent(
            groupId = groupId,
            scenicName = first.optString("scenicName").ifBlank { item.optString("scenicName") }.ifBlank { findGroup(groupId)?.name ?: "" },
            title = first.optString("title").ifBlank { first.optString("spotName").ifBlank { item.optString("title") } },
            summary = first.optString("subtitle").ifBlank { first.optString("description").ifBlank { item.optString("description") } },
            audioUrl = first.optString("audioUrl").ifBlank { first.optString("audio") },
            durationText = first.optString("durationLabel").ifBlank { first.optString("duration") },
            coverUrl = first.optString("coverUrl").ifBlank { first.optString("imageUrl") },
            questions = optStringList(first, "questions").ifEmpty { optStringList(item, "questions") }
        )
    }

    /**
     * Members without an id are keyed by name. The "name:" prefix keeps these keys apart from real
     * ids, but two unnamed members without ids share one key.
     */
    private fun memberKey(member: GroupMember): String {
        return member.id.ifBlank { "name:${member.name}" }
    }
}

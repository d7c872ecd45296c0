package com.taldefen.travelguard.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.model.ChatMessage
import com.taldefen.travelguard.model.ConversationPreview
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.ItineraryItem
import org.json.JSONArray
import org.json.JSONObject

class AppRepository {
    private val conversationsState = mutableStateListOf<ConversationPreview>()
    private val chatsState = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    private val itineraryState = mutableStateMapOf<String, SnapshotStateList<ItineraryItem>>()
    private val healthReportsState = mutableStateMapOf<String, SnapshotStateList<HealthReport>>()

    suspend fun loadConversations() {
        // Without a session nothing is requested and the loading flag is never set.
        val session = getSession() ?: return
        val userId = session.userId
        setMessagesLoading(true)
        try {
            // Endpoints are tried in order and the first successful response wins, so the same
            // repository can work against servers exposing any one of these paths.
            val response = firstSuccessfulGet(
                listOf(
                    "/api/messages/conversations" to mapOf("userId" to userId),
                    "/api/chat/conversations" to mapOf("userId" to userId),
                    "/api/conversations" to mapOf("userId" to userId),
                )
            )
            val json = requireSuccess(response, "查询消息失败")
            // The array may arrive under any of these keys; a response carrying none of them is
            // treated as an empty list rather than an error.
            val items = json.extractArray("conversations", "list", "records") ?: JSONArray()
            // The list is only cleared once a successful response has been parsed, so a failed
            // request leaves the previous conversations on screen.
            conversationsState.clear()
            conversationsState += buildList {
                for (index in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped silently instead of failing
                    // the whole load.
                    items.optJSONObject(index)?.let { add(mapConversation(it)) }
                }
            }
        } catch (exception: Exception) {
            setLastDataError(exception.message)
        } finally {
            setMessagesLoading(false)
        }
    }

    suspend fun loadChatMessages(conversationId: String) {
        val session = getSession() ?: return
        val userId = session.userId
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/messages/conversations/$conversationId/messages" to mapOf("userId" to userId),
                    "/api/chat/conversations/$conversationId/messages" to mapOf("userId" to userId),
                    "/api/messages/$conversationId" to mapOf("userId" to userId),
                )
            )
            val json = requireSuccess(response, "查询聊天失败")
            val items = json.extractArray("messages", "list", "records") ?: JSONArray()
            val target = mutableStateListOf<ChatMessage>()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                target += mapChatMessage(conversationId, item)
            }
            // The whole list is swapped in one assignment rather than filled in place, so
            // observers never see a half-built chat; a failure leaves the old list untouched.
            chatsState[conversationId] = target
        } catch (exception: Exception) {
            setLastDataError(exception.message)
        }
    }

    suspend fun sendMessage(conversationId: String, text: String) {
        // Blank text is dropped before any request; the sent content is trimmed, so "  hi " goes
        // out as "hi".
        if (text.isBlank()) return
        val session = getSession() ?: return
        val payload = JSONObject()
            .put("conversationId", conversationId)
            .put("senderUserId", session.userId)
            .put("content", text.trim())
            .put("messageType", "text")
        try {
            val response = firstSuccessfulPost(
                listOf(
                    "/api/messages/conversations/$conversationId/messages",
                    "/api/chat/conversations/$conversationId/messages",
                    "/api/messages/send",
                ),
                payload,
            )
            val data = requireSuccess(response, "发送失败").optObject("data")
            // The chat list is created on first send, so sending works even if the conversation's
            // messages were never loaded.
            val list = chatsState.getOrPut(conversationId) { mutableStateListOf() }
            // Fall back to a local message when the server does not echo the sent one
            list += data?.let { mapChatMessage(conversationId, it) } ?: ChatMessage(
                "msg-${System.currentTimeMillis()}",
                conversationId,
                session.displayName,
                text.trim(),
                "刚刚",
                true,
            )
            // Refreshes the conversation list after sending, since its previews are built from
            // server data; errors from this call are recorded inside it and never rethrown here.
            loadConversations()
        } catch (exception: Exception) {
            setLastDataError(exception.message)
            // Unlike the load methods, a send failure is rethrown after recording it, so the
            // caller learns the message was not delivered; nothing is appended to the chat in that
            // case.
            throw exception
        }
    }

    suspend fun loadItinerary(groupId: String) {
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/groups/$groupId/itinerary" to emptyMap(),
                    "/api/itinerary/groups/$groupId" to emptyMap(),
                    "/api/travel/groups/$groupId/itinerary" to emptyMap(),
                )
            )
            val json = requireSuccess(response, "查询行程失败")
            val items = json.extractArray("itinerary", "items", "list", "records") ?: JSONArray()
            itineraryState[groupId] = mutableStateListOf<ItineraryItem>().apply {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.let { add(mapItinerary(groupId, it)) }
                }
            }
        } catch (exception: Exception) {
            // On failure a previously loaded itinerary is kept; only a group with no list yet gets
            // an empty one, so the UI can tell "loaded" apart from "never requested".
            if (itineraryState[groupId] == null) itineraryState[groupId] = mutableStateListOf()
            setLastDataError(exception.message)
        }
    }

    suspend fun loadHealthReports(groupId: String) {
        val session = getSession() ?: return
        val userId = session.userId
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/health/groups/$groupId/reports" to mapOf("userId" to userId),
                    "/api/health-reports/groups/$groupId" to mapOf("userId" to userId),
                    "/api/groups/$groupId/health-reports" to mapOf("userId" to userId),
                )
            )
            val json = requireSuccess(response, "查询健康表失败")
            val items = json.extractArray("reports", "healthReports", "list", "records") ?: JSONArray()
            healthReportsState[groupId] = mutableStateListOf<HealthReport>().apply {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.let { add(mapHealthReport(groupId, it)) }
                }
            }
        } catch (exception: Exception) {
            // As with itineraries, a failed reload keeps the last reports for the group and only
            // creates an empty list when none exists.
            if (healthReportsState[groupId] == null) healthReportsState[groupId] = mutableStateListOf()
            setLastDataError(exception.message)
        }
    }
}

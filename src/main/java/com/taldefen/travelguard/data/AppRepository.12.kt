package com.taldefen.travelguard.data

import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole
import com.taldefen.travelguard.util.formatDateText
import com.taldefen.travelguard.util.formatDateTimeText
import java.util.Locale
import org.json.JSONObject

class AppRepository(
    private val apiClient: ApiClient
) {

    // Tries each path in turn and returns the first response the backend reports as successful.
    private suspend fun firstSuccessfulPost(paths: List<String>, body: JSONObject): JSONObject {
        var lastError: Throwable? = null
        paths.forEach { path ->
            try {
                val json = apiClient.post(path, body)
                if (isBusinessSuccess(json)) return json
                // The message comes from "message", then "msg", then a fixed text. An earlier
                // path's error is overwritten by a later one.
                lastError = IllegalStateException(json.optString("message", json.optString("msg", "接口不可用")))
            } catch (error: Exception) {
                lastError = error
            }
        }
        // With an empty path list nothing runs, so lastError stays null and this fixed error is
        // thrown.
        throw lastError ?: IllegalStateException("接口未配置")
    }

    /**
     * A "code" field takes precedence over "success". Only 0 or 200 passes, and a non-numeric code
     * reads as -1 and fails. A body with neither field counts as success.
     */
    private fun isBusinessSuccess(json: JSONObject): Boolean {
        if (json.has("code")) {
            val code = json.optInt("code", -1)
            return code == 0 || code == 200
        }
        return if (json.has("success")) json.optBoolean("success", false) else true
    }

    /**
     * Blank strings are skipped like nulls. The fallback is returned as is, even if it is blank or
     * null.
     */
    private fun chooseDisplayName(nickname: String?, realName: String?, mobile: String?, fallback: String?): String? =
        nickname?.takeIf { it.isNotBlank() }
            ?: realName?.takeIf { it.isNotBlank() }
            ?: mobile?.takeIf { it.isNotBlank() }
            ?: fallback

    /**
     * Exactly eleven ASCII digits count as a mobile number, so "+86…" or a 10-digit value is sent
     * as a username.
     */
    private fun guessLoginType(value: String): String =
        if (value.matches(Regex("^\\d{11}$"))) "mobile" else "username"

    private fun parseRole(roleCode: String?): UserRole {
        // Locale.ROOT keeps lowercasing independent of the device locale. Matching is by
        // substring, so a code like "tour_guide" also maps to GUIDE.
        val normalized = roleCode.orEmpty().lowercase(Locale.ROOT)
        return if (normalized.contains("guide") || normalized.contains("leader") || normalized.contains("导游")) {
            UserRole.GUIDE
        } else {
            UserRole.TOURIST
        }
    }

    /**
     * Blank top-level name fields fall through to a nested "group" object, which is searched with
     * the same rules. If nothing is found, the result is an empty string.
     */
    private fun extractGroupDisplayName(item: JSONObject): String {
        return item.optString("groupName")
            .ifBlank { item.optString("name") }
            .ifBlank { item.optString("title") }
            .ifBlank { optObject(item, "group")?.let { group -> extractGroupDisplayName(group) } ?: "" }
            .trim()
    }

    private fun mapGroupSummary(item: JSONObject): TourGroup {
        val guideUserId = item.opt("guideUserId")?.toString()?.toLongOrNull()
        // A missing status defaults to "active", so a summary without one counts as busy unless
        // its stage is finished.
        val rawStatus = item.optString("status")
            .ifBlank { item.optString("groupStatus").ifBlank { "active" } }
        val rawStage = item.optString("groupStage").ifBlank { item.optString("stage") }
        val normalizedStage = rawStage.lowercase(Locale.ROOT)
        val finishedStageMarkers = setOf("finished", "closed", "dissolved", "canceled", "cancelled", "ended")
        // A finished stage overrides the status. For example, status "active" with stage "Closed"
        // gives isBusy = false.
        val isClosed = normalizedStage in finishedStageMarkers
        val ownerName = item.optString("ownerName")
            .ifBlank { item.optString("creatorName") }
            .ifBlank { item.optString("leaderName") }
            .ifBlank { item.optString("guideName") }
            .ifBlank { session?.displayName.orEmpty() }
        // Numeric fallbacks nest, so the first key present wins even when its value is 0. For
        // example, fenceRadiusM = 0 hides radiusM = 500. guidePhone and ownerMobile read the same
        // keys in a different order and can differ when both guide and owner phones are sent. An
        // unset groupStageSort becomes 99.
        return TourGroup(
            id = item.opt("id")?.toString() ?: item.opt("groupId")?.toString().orEmpty(),
            groupNo = item.optString("groupNo").ifBlank { item.optString("groupCode") },
            name = extractGroupDisplayName(item),
            leaderName = item.optString("guideName")
                .ifBlank { item.optString("leaderName") }
                .ifBlank { ownerName },
            creatorName = ownerName,
            fenceRadiusM = item.optInt("fenceRadiusM", item.optInt("radiusM", item.optInt("safeRadiusMeters", 0))),
            startAt = formatDateText(
                item.optString("tripStartDate")
                    .ifBlank { item.optString("startDate") }
                    .ifBlank { item.optString("plannedStartDate") }
                    .ifBlank { item.optString("plannedStartAt") }
                    .ifBlank { item.optString("beginDate") }
                    .ifBlank { item.optString("beginTime") }
            ),
            endAt = formatDateText(
                item.optString("tripEndDate")
                    .ifBlank { item.optString("endDate") }
                    .ifBlank { item.optString("plannedEndDate") }
                    .ifBlank { item.optString("plannedEndAt") }
                    .ifBlank { item.optString("finishDate") }
                    .ifBlank { item.optString("finishTime") }
            ),
            memberLimit = item.optInt("memberLimit", item.optInt("totalLimit", 0)),
            description = item.optString("note").ifBlank { item.optString("remark") },
            scheduleType = if (item.optString("scheduleType") == "daily_window") ScheduleType.DAILY_WINDOW else ScheduleType.ALL_DAY,
            dailyStartTime = item.optString("dailyStartTime"),
            dailyEndTime = item.optString("dailyEndTime"),
            warnAfterSeconds = item.optInt("warnAfterSeconds", 0),
            alertAfterSeconds = item.optInt("alertAfterSeconds", 0),
            cooldownSeconds = item.optInt("cooldownSeconds", 0),
            timezoneName = item.optString("timezoneName").ifBlank { "Asia/Shanghai" },
            isBusy = !isClosed && rawStatus in setOf("active", "recruiting", "draft", "ongoing", "running", "pending", "not_started"),
            members = emptyList(),
            memberCount = item.optInt("memberCount", item.optInt("memberTotal", item.optInt("totalMembers", 0))),
            checkedInCount = item.optInt("signedCount", item.optInt("checkinCount", item.optInt("checkedInCount", 0))),
            outOfFenceCount = item.optInt("alertCount", item.optInt("warningCount", 0)),
            status = rawStatus,
            groupStage = rawStage,
            groupStageName = item.optString("groupStageName"),
            groupStageSort = item.optInt("groupStageSort", 99),
            supervisionEnabled = item.optBoolean("supervisionEnabled", true),
            ownerUserId = guideUserId,
            guidePhone = item.optString("ownerPhone")
                .ifBlank { item.optString("guidePhone") }
                .ifBlank { item.optString("ownerMobile") }
                .ifBlank { item.optString("guideMobile") }
                .ifBlank { item.optString("mobile") },
            ownerMobile = item.optString("guidePhone")
                .ifBlank { item.optString("ownerPhone") }
                .ifBlank { item.optString("guideMobile") }
                .ifBlank { item.optString("ownerMobile") }
                .ifBlank { item.optString("mobile") }
        )
    }

    private fun mapMemberLocation(item: JSONObject): GroupMember {
        // All three role fields are concatenated before parsing, so a guide marker in any one of
        // them makes the member a guide.
        val role = parseRole(item.optString("roleCode") + item.optString("memberRole") + item.optString("role"))
        // The explicit boolean flags can mark a member as a guide even when no role field says so,
        // but they never demote one.
        val isGuide = role == UserRole.GUIDE || item.optBoolean("guide", false) || item.optBoolean("isGuide", false)
        // The name falls back to the userId when every text field is blank. The signedIn and
        // outsideFence values take priority over checkedIn and outOfFence whenever present.
        // Latitude and longitude are resolved separately, so each may come from a different key
        // family.
        return GroupMember(
            id = item.opt("userId")?.toString() ?: item.opt("memberId")?.toString().orEmpty(),
            name = item.optString("displayName")
                .ifBlank { item.optString("nickname") }
                .ifBlank { item.optString("realName") }
                .ifBlank { item.optString("memberName") }
                .ifBlank { item.optString("mobile") }
                .ifBlank { item.opt("userId")?.toString().orEmpty() },
            role = role,
            isGuide = isGuide,
            distanceMeters = item.optInt("distanceMeters", item.optInt("distance", 0)),
            checkedIn = item.optBoolean("signedIn", item.optBoolean("checkedIn", false)),
            checkinConfirmed = item.optBoolean("confirmed", false),
            outOfFence = item.optBoolean("outsideFence", item.optBoolean("outOfFence", false)),
            phone = item.optString("mobile").ifBlank { item.optString("phone") },
            batteryLevel = item.optInt("batteryLevel", item.optInt("batteryPercent", 0)),
            lastSyncAt = formatDateTimeText(
                item.optString("lastSeenLabel")
                    .ifBlank { item.optString("serverTime") }
                    .ifBlank { item.optString("lastSeenAt") }
                    .ifBlank { item.optString("updatedAt") }
                    .ifBlank { item.optString("deviceTime") },
                fallback = "刚刚"
            ),
            attendanceRemark = item.optString("attendanceRemark")
                .ifBlank { item.optString("signRemark") }
                .ifBlank { item.optString("remark") },
            latitude = optNullableDouble(item, "latitude")
                ?: optNullableDouble(item, "lat")
                ?: optNullableDouble(item, "gcjLat")
                ?: optNullableDouble(item, "lastLatitude")
                ?: optNullableDouble(item, "lastLat"),
            longitude = optNullableDouble(item, "longitude")
                ?: optNullableDouble(item, "lng")
                ?: optNullableDouble(item, "lon")
                ?: optNullableDouble(item, "gcjLng")
                ?: optNullableDouble(item, "lastLongitude")
                ?: optNullableDouble(item, "lastLng"),
            alertExempt = item.optBoolean("alertExempt", false),
            signExempt = item.optBoolean("signExempt", false)
        )
    }
}

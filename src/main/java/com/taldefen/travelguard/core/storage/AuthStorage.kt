/*
 * Keeps the signed-in user's token, identity, role, organisation and active-group flag in one
 * private SharedPreferences file, and reads them back for the rest of the app. saveLogin and
 * saveSession both write some of the same keys, so whichever ran last decides the stored mobile,
 * role code and user id. Readers treat blank strings and non-positive ids as absent. clear wipes
 * every key. clearSession removes only the token and the keys saveSession writes, so the login
 * name, names, organisation and active-group values survive it.
 */
package com.taldefen.travelguard.core.storage

import android.content.Context
import android.content.SharedPreferences
import com.taldefen.travelguard.model.UserSession

class AuthStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The password is not kept on the device: a value stored by an earlier version is removed. */
    fun saveLogin(
        token: String,
        userId: Long,
        loginName: String,
        nickname: String?,
        realName: String?,
        mobile: String?,
        roleCode: String?,
        roleName: String?,
        orgId: Int?,
        orgName: String?
    ) {
        // All values go into one editor and one apply, so they are written together. A null
        // nickname, real name, mobile or role string removes that key. A null orgId is stored as
        // 0, which getOrgId reads back as null.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_LOGIN_NAME, loginName)
            .remove(KEY_PASSWORD)
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_REAL_NAME, realName)
            .putString(KEY_MOBILE, mobile)
            .putString(KEY_ROLE_CODE, roleCode)
            .putString(KEY_ROLE_NAME, roleName)
            .putInt(KEY_ORG_ID, orgId ?: 0)
            .putString(KEY_ORG_NAME, orgName)
            .apply()
    }

    /**
     * 保存用户信息；token 仅在非空白时才写入。
     */
    fun saveSession(session: UserSession, token: String? = null) {
        // The id goes through toString so that any numeric type or numeric string becomes a Long.
        // Text that does not parse, such as "u12", is stored as -1, and getUserId then returns
        // null for it.
        val uid = session.userId.toString().toLongOrNull() ?: -1L
        prefs.edit()
            .putLong(KEY_USER_ID, uid)
            .putString(KEY_ACCOUNT, session.account)
            .putString(KEY_MOBILE, session.mobile)
            .putString(KEY_ROLE_CODE, session.roleCode)
            .apply()

        // The token uses a second editor, so a null or blank token leaves any stored token in
        // place.
        if (!token.isNullOrBlank()) {
            prefs.edit().putString(KEY_TOKEN, token).apply()
        }
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    // userId 可能被存成 Int / String，这里统一兜底
    fun getUserId(): Long? {
        // prefs.all gives the raw stored object, so an Int or String under this key can be read
        // without the ClassCastException that getLong would throw.
        val raw = prefs.all[KEY_USER_ID] ?: return null
        val userId: Long? = when (raw) {
            is Long -> raw
            is Int -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        }
        // Zero, negative and unparsable values return null and are not rewritten. For example, a
        // stored String "42" returns 42 and is saved again as a Long, while a stored -1 returns
        // null.
        if (userId != null && userId > 0) {
            // 顺手把类型修复为 Long，避免后续再次遇到坏类型
            if (raw !is Long) prefs.edit().putLong(KEY_USER_ID, userId).apply()
            return userId
        }
        return null
    }

    fun getLastLoginName(): String? = prefs.getString(KEY_LOGIN_NAME, null)
    fun getLastPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    fun getNickname(): String? = prefs.getString(KEY_NICKNAME, null)
    fun getRealName(): String? = prefs.getString(KEY_REAL_NAME, null)
    fun getMobile(): String? = prefs.getString(KEY_MOBILE, null)

    fun getRoleCode(): String? = prefs.getString(KEY_ROLE_CODE, null)
    fun getRoleName(): String? = prefs.getString(KEY_ROLE_NAME, null)

    /**
     * Zero is the "no organisation" marker that saveLogin writes for a null orgId, so it maps back
     * to null.
     */
    fun getOrgId(): Int? = prefs.getInt(KEY_ORG_ID, 0).takeIf { it > 0 }
    fun getOrgName(): String? = prefs.getString(KEY_ORG_NAME, null)

    fun getAccount(): String? = prefs.getString(KEY_ACCOUNT, null)?.takeIf { it.isNotBlank() }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "travel_guard_auth"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"

        private const val KEY_LOGIN_NAME = "login_name"
        private const val KEY_PASSWORD = "password"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_REAL_NAME = "real_name"
        private const val KEY_MOBILE = "mobile"
        private const val KEY_ROLE_CODE = "role_code"
        private const val KEY_ROLE_NAME = "role_name"
        private const val KEY_ORG_ID = "org_id"
        private const val KEY_ORG_NAME = "org_name"

        private const val KEY_ACCOUNT = "account"

        private const val KEY_ACTIVE_GROUP_ID = "active_group_id"
        private const val KEY_HAS_ACTIVE_GROUP = "has_active_group"
    }

    fun saveActiveGroup(groupId: String?, hasActiveGroup: Boolean) {
        // A null groupId removes the stored id, while the boolean flag is always written.
        prefs.edit()
            .putString(KEY_ACTIVE_GROUP_ID, groupId)
            .putBoolean(KEY_HAS_ACTIVE_GROUP, hasActiveGroup)
            .apply()
    }

    fun getActiveGroupId(): String? =
        prefs.getString(KEY_ACTIVE_GROUP_ID, null)?.takeIf { it.isNotBlank() }

    fun hasActiveGroup(): Boolean =
        prefs.getBoolean(KEY_HAS_ACTIVE_GROUP, false)
    fun clearSession() {
        prefs.edit()
            .remove(KEY_USER_ID)
            .remove(KEY_ACCOUNT)
            .remove(KEY_MOBILE)
            .remove(KEY_ROLE_CODE)
            .remove(KEY_TOKEN)
            .apply()
    }
}

/*
 * Defines the app's navigation route strings. Fixed screens are plain constants. Screens that take
 * an id use a pattern with a {placeholder} segment and a builder function that fills it in.
 */
package com.taldefen.travelguard.navigation

object AppRoutes {
    const val Login = "login"
    const val UserAgreement = "user_agreement"
    const val PrivacyPolicy = "privacy_policy"
    const val AccountCancel = "account_cancel"
    const val TouristHome = "tourist_home"
    const val GuideHome = "guide_home"
    const val CreateGroup = "create_group"
    const val Messages = "messages"
    const val Profile = "profile"
    const val History = "history"
    /**
     * A pattern and its builder must share the same prefix; for example, alerts("7") yields
     * "alerts/7", which matches this pattern with groupId "7".
     */
    const val Alerts = "alerts/{groupId}"
    const val ScanJoin = "scan_join"
    const val ScanRegisterJoin = "scan_register_join"
    const val EditGroup = "edit_group/{groupId}"
    const val GroupQr = "group_qr/{groupId}"
    const val GroupDetail = "group_detail/{groupId}"
    const val Attendance = "attendance/{groupId}"
    const val Chat = "chat/{conversationId}"

    /**
     * Each builder mirrors one pattern above and inserts the id as given, so changing a pattern's
     * prefix means changing its builder too.
     */
    fun editGroup(groupId: String): String = "edit_group/$groupId"
    fun groupQr(groupId: String): String = "group_qr/$groupId"
    fun groupDetail(groupId: String): String = "group_detail/$groupId"
    fun attendance(groupId: String): String = "attendance/$groupId"
    fun alerts(groupId: String): String = "alerts/$groupId"
    fun chat(conversationId: String): String = "chat/$conversationId"
}

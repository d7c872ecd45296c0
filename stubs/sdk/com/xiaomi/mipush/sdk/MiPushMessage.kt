// Stand-in for Xiaomi MiPush's message (the push service can't be had here).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushMessage(
    val title: String?,
    val description: String?,
    val content: String?,
    val extra: Map<String, String>?
) : Serializable

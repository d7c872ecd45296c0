// Stand-in for Xiaomi MiPush's command result (the push service can't be had here).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(
    val command: String?,
    val resultCode: Long,
    val reason: String?,
    val commandArguments: List<String>?
) : Serializable

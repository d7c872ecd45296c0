// Stand-in for vivo push's notification message (the push service can't be had here).
package com.vivo.push.model

class UPSNotificationMessage(val params: Map<String, String>?)

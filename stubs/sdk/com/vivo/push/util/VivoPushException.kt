// Stand-in for vivo push's initialize failure (the push service can't be had here).
package com.vivo.push.util

class VivoPushException(message: String) : Exception(message)

// Stand-in for vivo push's query listener (the push service can't be had here).
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(regId: String?)

    fun onFail(errorCode: Int?)
}

// Stand-in for vivo push's action listener (the push service can't be had here); state 0 is success.
package com.vivo.push

interface IPushActionListener {
    fun onStateChanged(state: Int)
}

package com.taldefen.travelguard.ui.common

import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@JvmName("toastExtension")
fun Context.toast(message: String) = toast(this, message)

package com.taldefen.travelguard

import android.view.View
import android.view.ViewGroup

/** The first view of the given type in the tree under [view], depth first. */
fun <T : View> findView(type: Class<T>, view: View): T? =
    if (type.isInstance(view)) type.cast(view)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(type, group.getChildAt(it)) } }

/*
 * Lists the three kinds of target a map focus request can point at.
 */
package com.taldefen.travelguard.ui.common

enum class MapFocusTarget {
    GUIDE,
    ME,
    MEMBER,
}

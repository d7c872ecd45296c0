/*
 * Lists the states a member's map marker can show.
 */
package com.taldefen.travelguard.ui.common

internal enum class MemberMarkerState {
                    GUIDE,
                    NORMAL,
                    LOW_BATTERY,
                    OUT_OF_FENCE,
                    LOST;

                    /**
                     * GUIDE and NORMAL are the only states this does not treat as abnormal.
                     */
                    fun isAbnormal(): Boolean = this == LOW_BATTERY || this == OUT_OF_FENCE || this == LOST
                }

package com.taldefen.travelguard.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup

/**
 * Holds one member plus the full member list, whose locations may be null. Both are forwarded
 * unchanged, so a stale list stays stale until a new instance is built.
 */
class HomeScreensExternalLambda41 (
    val group: TourGroup,
    val member: GroupMember,
    val list: List<Pair<GroupMember, MemberLocation?>>,
    val enabled: Boolean,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
): Function2<Composer, Int, Unit> {
    /**
     * Named arguments keep the three captured Ints and p2 matched to homeScreenLambda41 even if
     * its parameter order changes.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        homeScreenLambda41(
            group = group,
            member = member,
            list = list,
            enabled = enabled,
            onAction1 = onAction1,
            onAction2 = onAction2,
            onAction3 = onAction3,
            onAction4 = onAction4,
            onAction5 = onAction5,
            onAction6 = onAction6,
            onAction7 = onAction7,
            onAction8 = onAction8,
            modifier = modifier,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            p1 = p1,
            p2 = p2
        )
    }
}

package com.taldefen.travelguard.ui.screens

import androidx.compose.runtime.Composer
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.ui.common.MapFocusRequest

/**
 * member and request may be null and are passed on as null. Empty lists or an empty layer set also
 * go through unchanged, since nothing here filters or checks them.
 */
class HomeScreensExternalLambda46 (
    val group: TourGroup,
    val list: List<Pair<GroupMember, MemberLocation?>>,
    val list1: List<Pair<GroupMember, MemberLocation?>>,
    val member: GroupMember?,
    val text: String,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val flag4: Boolean,
    val request: MapFocusRequest?,
    val set: Set<MapLayerId>,
    val flag5: Boolean,
    val onChange1: (String) -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onChange2: (Set<MapLayerId>) -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val onAction12: () -> Unit,
    val onAction13: () -> Unit,
    val onAction14: () -> Unit,
    val onAction15: () -> Unit,
    val onAction16: () -> Unit,
    val onAction17: () -> Unit,
    val onAction18: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int
): Function2<Composer, Int, Unit> {
    /**
     * Named arguments keep the eighteen actions, two change callbacks and four captured Ints
     * matched to homeScreenLambda46 whatever its parameter order. Adding a callback needs a field,
     * a constructor slot and an entry here.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        homeScreenLambda46(
            group = group,
            list = list,
            list1 = list1,
            member = member,
            text = text,
            flag1 = flag1,
            flag2 = flag2,
            flag3 = flag3,
            flag4 = flag4,
            request = request,
            set = set,
            flag5 = flag5,
            onChange1 = onChange1,
            onAction1 = onAction1,
            onAction2 = onAction2,
            onChange2 = onChange2,
            onAction3 = onAction3,
            onAction4 = onAction4,
            onAction5 = onAction5,
            onAction6 = onAction6,
            onAction7 = onAction7,
            onAction8 = onAction8,
            onAction9 = onAction9,
            onAction10 = onAction10,
            onAction11 = onAction11,
            onAction12 = onAction12,
            onAction13 = onAction13,
            onAction14 = onAction14,
            onAction15 = onAction15,
            onAction16 = onAction16,
            onAction17 = onAction17,
            onAction18 = onAction18,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            changed3 = changed3,
            p1 = p1,
            p2 = p2
        )
    }
}

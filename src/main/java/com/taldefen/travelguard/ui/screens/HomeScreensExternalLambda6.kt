package com.taldefen.travelguard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup

/**
 * The six mutable states are shared, not copied, so writes made inside homeScreenLambda6 reach
 * their creator. state4 may hold null.
 */
class HomeScreensExternalLambda6 (
    val group: TourGroup,
    val context: Context,
    val list: List<Pair<GroupMember, MemberLocation?>>,
    val list1: List<Pair<GroupMember, MemberLocation?>>,
    val repository: AppRepository,
    val onChange: (Long) -> Unit,
    val state0: MutableState<Boolean>,
    val state1: MutableState<Boolean>,
    val state2: MutableState<Boolean>,
    val state3: MutableState<Boolean>,
    val state4: MutableState<String?>,
    val state5: MutableState<Long>
): Function0<Unit> {
    /**
     * Arguments are forwarded without any copy or check.
     */
    override operator fun invoke() {
        homeScreenLambda6(
            group = group,
            context = context,
            list = list,
            list1 = list1,
            repository = repository,
            onChange = onChange,
            state0 = state0,
            state1 = state1,
            state2 = state2,
            state3 = state3,
            state4 = state4,
            state5 = state5
        )
    }
}

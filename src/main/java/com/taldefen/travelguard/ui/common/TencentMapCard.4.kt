package com.taldefen.travelguard.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldefen.travelguard.model.GroupMember

/**
 * Card popup for one group member with status, battery, last fix and phone. It only calls back:
 * closing, dialing and track viewing are left to the caller.
 */
@Composable
private fun MemberInfoPopup(
    member: GroupMember,
    statusText: String,
    onDismiss: () -> Unit,
    onCall: (String) -> Unit,
    onTrack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The number is trimmed once, so a value of only spaces counts as blank and gets no dial
    // action, and onCall always receives the trimmed string.
    val phone = member.phone.trim()
    // The accent color is picked from keywords in the status text.
    val statusColor = when {
        statusText.contains("失联") || statusText.contains("离线") -> Color(0xFF7D8597)
        statusText.contains("出圈") -> Color(0xFFFF5252)
        statusText.contains("低电") -> Color(0xFFFF8A1D)
        else -> Color(0xFF18A058)
    }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.97f)),
        border = BorderStroke(1.dp, Color(0xFFE7EEF9)),
        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(statusColor.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar shows the first character of the name; take(1) is safe on an
                    // empty name, and ifBlank also covers a name starting with a space.
                    Text(
                        member.name.take(1).ifBlank { "人" },
                        color = statusColor,
                        fontWeight = FontWeight.Black,
                        fontSize = 18.sp
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Weight lets the name column take the leftover width so the close label stays
                // pinned right and long names are cut with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        member.name.ifBlank { "成员" },
                        color = Color(0xFF17233A),
                        fontWeight = FontWeight.Black,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        if (member.isGuide) "旅长" else "团队成员",
                        color = Color(0xFF6F7C91),
                        fontSize = 12.sp
                    )
                }
                Text(
                    "关闭",
                    color = Color(0xFF6F7C91),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }

            MemberInfoLine("状态", statusText, statusColor)
            MemberBatteryInfoLine(member.batteryPercent)
            MemberInfoLine("最近定位", member.lastSeenLabel.ifBlank { "--" })

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fixed label width lines this value up with the other info rows.
                Text("手机号", color = Color(0xFF6F7C91), fontSize = 13.sp, modifier = Modifier.width(68.dp))
                // With no number the text is dark, medium weight and not clickable; with one it is
                // blue, bold and tappable. All three properties must test the same condition to
                // stay in step.
                Text(
                    text = phone.ifBlank { "--" },
                    color = if (phone.isBlank()) Color(0xFF17233A) else Color(0xFF1F6FFF),
                    fontWeight = if (phone.isBlank()) FontWeight.Medium else FontWeight.Black,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (phone.isBlank()) Modifier else Modifier.clickable { onCall(phone) }
                        )
                )
                // The dial chip repeats the tap target of the number itself and is left out when
                // there is nothing to call, so onCall never sees a blank string.
                if (phone.isNotBlank()) {
                    Text(
                        "拨打",
                        color = Color(0xFF1F6FFF),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFFEFF5FF))
                            .clickable { onCall(phone) }
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    )
                }
            }

            OutlinedButton(
                onClick = onTrack,
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, Color(0xFFE7EEF9)),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("查看轨迹", color = Color(0xFF25303A), fontWeight = FontWeight.Bold)
            }
        }
    }
}

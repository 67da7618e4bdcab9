/*
 * Holds reusable composable content blocks for the passenger route screen: a location button
 * label, a fare-recalculation button label, and a notice for routes outside the service area, all
 * with fixed Persian text.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this lambda fill a Row-based slot such as a button's content, laying
 * the 19dp icon, a 6dp gap and the small label out horizontally; the null content description
 * leaves the label as the only text accessibility services read.
 */
private val myLocationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.MyLocation,
        null,
        modifier = Modifier.size(19.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("موقعیت من", fontSize = 12.sp)
}

private val recalculateButtonContent: @Composable RowScope.() -> Unit = {
    Text("محاسبه دوباره کرایه")
}

/**
 * Without a receiver, this block fits any plain composable slot; the Column stacks a bold title
 * over the explanation, aligned to the layout's start edge, which is the right side under a
 * right-to-left layout direction.
 */
private val outOfAreaContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title and body share the same hard-coded color, so a change to one should usually be
        // made to both.
        Text(
            "خارج از محدوده خدمات",
            color = Color(0xFF9C3029),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            "این مسیر خارج از محدوده فعالیت دفتر است؛ مبدأ یا مقصد را تغییر دهید.",
            color = Color(0xFF9C3029),
            fontSize = 12.sp
        )
    }
}

package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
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
 * Declared with a getter rather than an initializer, so no backing field stores the lambda. The
 * other slot lambdas in this file follow the same pattern.
 */
private val refreshIconLambda: @Composable () -> Unit
    get() = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "به\u200cروزرسانی",
            tint = PassengerDesign.muted
        )
    }

/**
 * The LazyItemScope receiver means this can only be passed as the content of a lazy list item.
 */
private val lazyItemInfoLambda: @Composable LazyItemScope.() -> Unit
    get() = {
        Text(
            "کیف پول دمو فقط قابل مشاهده است؛ شارژ واقعی غیرفعال است.",
            color = PassengerDesign.muted,
            fontSize = 12.sp
        )
    }

/**
 * The Box wraps its content, so the icon's 24.dp size sets its footprint.
 */
private val centeredAddIconLambda: @Composable () -> Unit
    get() = {
        // Centered plus icon, nothing else
        Box(Modifier, contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.Add,
                contentDescription = "شارژ",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }

/**
 * The RowScope receiver matches the content slot of Material3 buttons. The icon has a null
 * contentDescription because the text beside it already names the action.
 */
private val addButtonContentLambda: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Filled.Add, null, Modifier.size(19.dp))
        Spacer(Modifier.width(6.dp))
        Text("شارژ کیف پول", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

private val retryTextButtonLambda: @Composable RowScope.() -> Unit
    get() = { Text("تلاش مجدد") }

private val cancelTextButtonLambda: @Composable RowScope.() -> Unit
    get() = { Text("انصراف", color = PassengerDesign.muted) }

private val chargeWalletTitleLambda: @Composable () -> Unit
    get() = { Text("شارژ کیف پول", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

private val amountLabelLambda: @Composable () -> Unit
    get() = { Text("مبلغ (تومان)", fontSize = 12.5.sp) }

package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the driver screen.
object `ComposableSingletons$DriverScreenKt` {

    internal val `lambda$984893190`: @Composable RowScope.() -> Unit = {
        Text("اصلاح اطلاعات و عکاسی مجدد مدارک")
    }

    internal val `lambda$856359961`: @Composable RowScope.() -> Unit = {
        Text("تازه\u200cسازی وضعیت")
    }

    internal val `lambda$_243296190`: @Composable RowScope.() -> Unit = {
        Text("خروج")
    }

    internal val `lambda$72868319`: @Composable RowScope.() -> Unit = {
        Text(
            text = "بررسی مجدد وضعیت",
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$_116244622`: @Composable RowScope.() -> Unit = {
        Text(
            text = "خروج از حساب",
            color = PelnenexColors.DriverTextMuted,
            fontSize = 13.sp,
        )
    }

    /**
     * Same text and style as lambda$72868319, but a separate value, so a change to one does not
     * reach the other.
     */
    internal val `lambda$_642431675`: @Composable RowScope.() -> Unit = {
        Text(
            text = "بررسی مجدد وضعیت",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same as lambda$_116244622; edit both together to keep them alike.
     */
    internal val `lambda$1452409112`: @Composable RowScope.() -> Unit = {
        Text(
            text = "خروج از حساب",
            color = PelnenexColors.DriverTextMuted,
            fontSize = 13.sp,
        )
    }
}

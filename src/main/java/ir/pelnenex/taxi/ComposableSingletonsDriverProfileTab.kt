package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the driver profile tab.
object `ComposableSingletons$DriverProfileTabKt` {

    /**
     * Plain label with no explicit style, so it takes the surrounding text style.
     */
    internal val `lambda$_249462306`: @Composable () -> Unit = {
        Text("پشتیبانی دفتر")
    }

    internal val `lambda$4927101`: @Composable () -> Unit = {
        Text(
            text = "برای پیگیری سفر با دفتر تماس بگیرید و شناسه سفر را از بخش سفرها اعلام کنید. ثبت تیکت داخل اپ راننده هنوز فعال نیست.",
        )
    }

    /**
     * The RowScope receiver lets this lambda be passed wherever Row-scoped content is expected,
     * such as a button's content slot.
     */
    internal val `lambda$1078683141`: @Composable RowScope.() -> Unit = {
        Text("متوجه شدم")
    }

    /**
     * The content description gives screen readers a label for this icon-only element.
     */
    internal val `lambda$1332282594`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "تنظیمات",
            modifier = Modifier.size(22.dp),
            tint = PelnenexColors.DriverTextMuted,
        )
    }

    internal val `lambda$1510310806`: @Composable () -> Unit = {
        Text(
            text = "اطلاعات من",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Primary colour and bold weight set this action apart from the muted text elsewhere in the
     * tab.
     */
    internal val `lambda$_2042168835`: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن",
            color = PelnenexColors.DriverPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}

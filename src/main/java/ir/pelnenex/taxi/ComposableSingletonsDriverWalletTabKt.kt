package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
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
 * Each val is a composable lambda that captures nothing, so it is built once and the same instance
 * is shared by every caller.
 */
@Suppress("All")
internal object `ComposableSingletons$DriverWalletTabKt` {

  internal val `lambda$-297427374`: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, "به\u200cروزرسانی", tint = PelnenexColors.driverTextMuted)
  }

  internal val `lambda$-2112879229`: @Composable LazyItemScope.() -> Unit = {
      Text(
          "کیف پول دمو فقط قابل مشاهده است؛ شارژ، برداشت و تغییر حساب بانکی غیرفعال\u200cاند.",
          color = PelnenexColors.driverTextMuted,
          fontSize = 12.sp,
      )
    }

  internal val `lambda$-1836967512`: @Composable () -> Unit = {
    Box(Modifier, Alignment.Center) {
      // This icon stands alone, so it carries its own content description for screen readers.
      Icon(
          Icons.Filled.Add,
          "شارژ کیف پول",
          Modifier.size(22.dp),
          Color.White,
      )
    }
  }

  /**
   * The description is null because the Text beside it already labels the row, so screen readers
   * do not read the label twice.
   */
  internal val `lambda$-467712078`: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Filled.Add,
          null,
          Modifier.size(19.dp),
      )
      Spacer(Modifier.width(6.dp))
      Text(
          "شارژ کیف پول",
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
      )
    }

  internal val `lambda$-358732944`: @Composable RowScope.() -> Unit = {
      Text(
          "تسویه",
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
      )
    }

  internal val `lambda$1460347403`: @Composable LazyItemScope.() -> Unit = {
      Text(
          "درخواست\u200cهای برداشت",
          modifier = Modifier.padding(top = 8.dp),
          color = PelnenexColors.driverText,
          fontSize = 15.sp,
          fontWeight = FontWeight.Bold,
      )
    }

  /**
   * This is a separate val from the one below, even though the label is the same.
   */
  internal val `lambda$1609459735`: @Composable RowScope.() -> Unit = {
      Text(
          "تلاش مجدد",
      )
    }

  internal val `lambda$-534955319`: @Composable LazyItemScope.() -> Unit = {
      CircularProgressIndicator(
          Modifier.size(24.dp),
          PelnenexColors.driverPrimary,
      )
    }

  internal val `lambda$252489283`: @Composable RowScope.() -> Unit = {
      Text(
          "تلاش مجدد",
      )
    }
}

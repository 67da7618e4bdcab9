package ir.pelnenex.taxi.ComposableSingletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.pelnenex.taxi.PelnenexColors

public object DriverActiveTripScreenKt {
  /**
   * 0xFF2850D5 is ARGB with alpha 0xFF, so fully opaque.
   */
  public val `navigateLabel`: @Composable RowScope.() -> Unit = {
    Text(text = "مسیریابی", color = Color(0xFF2850D5), fontSize =
        11.sp)
  }

  public val `cancelTripLabel`: @Composable RowScope.() -> Unit = {
    Text(text = "لغو سفر", color =
        PelnenexColors.driverDanger, fontSize = 13.sp)
  }

  /**
   * Without a RowScope receiver this suits plain slots, such as a dialog title, rather than button
   * content.
   */
  public val `cancelTripBoldLabel`: @Composable () -> Unit = {
    Text(
        text = "لغو سفر",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
  }

  public val `cancelTripQuestion`: @Composable () -> Unit = {
    Text("مطمئنی می\u200cخوای این سفر رو لغو کنی؟", fontSize = 13.5.sp)
  }

  public val `confirmCancelLabel`: @Composable RowScope.() -> Unit = {
    Text(
        text = "بله، لغو کن",
        color = PelnenexColors.driverDanger,
        fontWeight = FontWeight.Bold
      )
  }

  public val `dismissLabel`: @Composable RowScope.() -> Unit = {
    Text(text = "انصراف", color =
        PelnenexColors.driverTextMuted)
  }
}

package ir.pelnenex.taxi.ComposableSingletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.pelnenex.taxi.PelnenexColors

public object AppUpdateUiKt {
  public val `laterLabel`: @Composable RowScope.() -> Unit = {
    Text(text = "بعداً یادآوری کن",
        color = PelnenexColors.brand)
  }

  /**
   * A plain receiver fits icon slots; the second argument is the content description read by
   * accessibility services.
   */
  public val `backIcon`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint =
        PelnenexColors.brand)
  }

  public val `backTextLabel`: @Composable RowScope.() -> Unit = {
    Text(text = "بازگشت", color = PelnenexColors.brand)
  }

  public val `outlinedLabel1`: @Composable RowScope.() -> Unit = {
    Text("سلامت اپ")
  }

  public val `outlinedLabel2`: @Composable RowScope.() -> Unit = {
    Text("نسخه و به\u200cروزرسانی")
  }
}

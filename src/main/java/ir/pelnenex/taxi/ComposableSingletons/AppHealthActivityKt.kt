package ir.pelnenex.taxi.ComposableSingletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object AppHealthActivityKt {
  /**
   * The RowScope receiver fits the content slot of row-based buttons.
   */
  public val `backLabel`: @Composable RowScope.() -> Unit = {
    Text("بازگشت")
  }
}

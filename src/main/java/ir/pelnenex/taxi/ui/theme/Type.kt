package ir.pelnenex.taxi.ui.theme

import androidx.compose.material3.Typography

/** Material's default type scale; the system font carries the Persian text. */
internal val typography = Typography()

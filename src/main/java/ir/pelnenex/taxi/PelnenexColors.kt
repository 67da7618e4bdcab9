package ir.pelnenex.taxi

import androidx.compose.ui.graphics.Color

/**
 * Many entries alias other entries, so changing a base colour such as PaxPrimary or DriverBorder
 * changes every alias resolving to it.
 */
object PelnenexColors {
    val PaxPrimary = Color(0xFF2748C6)
    val PaxPrimaryDark = Color(0xFF203BA5)
    val PaxPrimaryTint = Color(0xFFEDF1FD)
    val DriverPrimary = Color(0xFF15243A)
    val DriverPrimaryDark = Color(0xFF101C2E)
    val DriverPrimaryTint = Color(0xFFEDF0F5)
    val DriverAccent = Color(0xFFE9AE45)
    val DriverAccentTint = Color(0xFFFFF3D9)
    val DriverBg = Color(0xFFFAF9F6)
    val DriverCard = Color.White
    val DriverText = DriverPrimary
    val DriverTextMuted = Color(0xFF687386)
    val DriverBorder = Color(0xFFE3E5E9)
    val DriverSuccess = Color(0xFF18A76B)
    val DriverWarning = Color(0xFF9A650C)
    val DriverDanger = Color(0xFFCC404A)
    val PaxBg = DriverBg
    val PaxCard = DriverCard
    val PaxText = DriverText
    val PaxTextMuted = DriverTextMuted
    val PaxBorder = DriverBorder
    val PaxSuccess = DriverSuccess
    val PaxWarning = DriverWarning
    val PaxDanger = DriverDanger
    val PaxOrigin = PaxPrimary
    val PaxOriginTint = PaxPrimaryTint
    val PaxDest = DriverPrimary
    val PaxDestTint = DriverPrimaryTint
    val Brand = PaxOrigin
    val BrandDark = PaxPrimaryDark
    val BrandTint = PaxOriginTint
    val BrandSplashTop = Brand
    val BrandSplashBottom = BrandDark
    /**
     * Resolves through BrandSplashTop, Brand and PaxOrigin to PaxPrimary.
     */
    val Primary = BrandSplashTop
    val PrimaryLight = Primary
    val PrimaryDark = BrandSplashBottom
    val PrimaryTint = BrandTint
    val Background = PaxBg
    val MapBg = Color(0xFFF0F1EE)
    val TextPrimary = PaxText
    val TextSecondary = PaxTextMuted
    val Border = PaxBorder
    val Warning = PaxWarning
    val WarningBg = DriverAccentTint
    val Danger = PaxDanger
    val Success = PaxSuccess
    val DarkBg = DriverPrimaryDark
    val DarkSurface = PaxDest
    val DarkCard = Color(0xFF213149)
    val DarkBorder = Color(0xFF35445A)
    val DarkText = Color.White
    val DarkTextMuted = Color(0xFFBAC4D3)
    /**
     * DarkPrimary, DarkPrimaryLight and DarkWarning all resolve to DriverAccent.
     */
    val DarkPrimary = DriverAccent
    val DarkPrimaryLight = DarkPrimary
    val DarkPrimaryTint = Color(0xFF3E382B)
    /**
     * Shares the light-theme Success, which is DriverSuccess.
     */
    val DarkSuccess = Success
    val DarkWarning = DarkPrimaryLight
    val DarkDanger = Color(0xFFFF8B91)
}

/*
 * Defines the app's colour palette as a small set of literal colours plus many aliases that
 * resolve back to them, with lower-case extension names for the driver and passenger screens. It
 * also builds the Material light or dark colour scheme from that palette. Because most entries are
 * aliases, changing one literal recolours every name that chains to it.
 */
package ir.pelnenex.taxi

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Only some entries hold literals; the rest chain, e.g. Primary → BrandSplashTop → Brand →
 * PaxOrigin → PaxPrimary, so all five share one value.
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
    /**
     * The passenger neutrals and status colours reuse the driver values, so editing a Driver*
     * literal also changes its Pax* counterpart.
     */
    val PaxBg = DriverBg
    val PaxCard = DriverCard
    val PaxText = DriverText
    val PaxTextMuted = DriverTextMuted
    val PaxBorder = DriverBorder
    val PaxSuccess = DriverSuccess
    val PaxWarning = DriverWarning
    val PaxDanger = DriverDanger
    /**
     * The origin takes the passenger primary and the destination takes the driver primary, each
     * with its matching tint.
     */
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
     * These generic names feed the light branch of pelnenexColorScheme; Primary and PrimaryLight
     * hold the same value.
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
    /**
     * DarkPrimary and DarkWarning both resolve to DriverAccent, so primary and warning share a
     * colour in dark mode, and DarkSuccess equals the light Success.
     */
    val DarkBg = DriverPrimaryDark
    val DarkSurface = PaxDest
    val DarkCard = Color(0xFF213149)
    val DarkBorder = Color(0xFF35445A)
    val DarkText = Color.White
    val DarkTextMuted = Color(0xFFBAC4D3)
    val DarkPrimary = DriverAccent
    val DarkPrimaryLight = DarkPrimary
    val DarkPrimaryTint = Color(0xFF3E382B)
    val DarkSuccess = Success
    val DarkWarning = DarkPrimaryLight
    val DarkDanger = Color(0xFFFF8B91)
}

// Lower-case names used by the driver and passenger screens for the same colours.
val PelnenexColors.brand get() = Brand
val PelnenexColors.driverPrimary get() = DriverPrimary
val PelnenexColors.driverPrimaryDark get() = DriverPrimaryDark
val PelnenexColors.driverPrimaryTint get() = DriverPrimaryTint
val PelnenexColors.driverAccent get() = DriverAccent
val PelnenexColors.driverAccentTint get() = DriverAccentTint
val PelnenexColors.driverBg get() = DriverBg
val PelnenexColors.driverCard get() = DriverCard
val PelnenexColors.driverText get() = DriverText
val PelnenexColors.driverTextMuted get() = DriverTextMuted
/**
 * Despite its capitalised name, this returns the same colour as driverTextMuted.
 */
val PelnenexColors.DriverTextSec get() = DriverTextMuted
val PelnenexColors.driverBorder get() = DriverBorder
val PelnenexColors.driverSuccess get() = DriverSuccess
val PelnenexColors.driverWarning get() = DriverWarning
val PelnenexColors.driverDanger get() = DriverDanger
val PelnenexColors.paxPrimary get() = PaxPrimary
val PelnenexColors.paxPrimaryTint get() = PaxPrimaryTint
val PelnenexColors.paxCard get() = PaxCard
val PelnenexColors.paxSuccess get() = PaxSuccess
val PelnenexColors.paxWarning get() = PaxWarning
val PelnenexColors.paxOrigin get() = PaxOrigin
val PelnenexColors.paxOriginTint get() = PaxOriginTint
val PelnenexColors.paxDest get() = PaxDest
val PelnenexColors.paxDestTint get() = PaxDestTint

/** The driver's trip screens' accent: the blue of the pickup point, with its tint and dark shade. */
val DriverTripAccent = Color(0xFF2850D5)
val DriverTripAccentTint = Color(0xFFEAF0FD)
val DriverTripAccentDark = Color(0xFF1B3A9E)

/** The app's Material colours; the dark set uses the driver's night palette. */
fun pelnenexColorScheme(dark: Boolean): ColorScheme = with(PelnenexColors) {
    // The dark branch sets no primaryContainer, so that role keeps darkColorScheme's default
    // rather than a palette colour.
    if (dark) darkColorScheme(primary = DarkPrimary, background = DarkBg, surface = DarkSurface, onSurface = DarkText, error = DarkDanger)
    else lightColorScheme(primary = Primary, primaryContainer = PrimaryTint, background = Background, surface = PaxCard, onSurface = TextPrimary, error = Danger)
}

/*
 * Builds the driver's home screen and its bottom bar with Jetpack Compose. DriverHomeTab fetches
 * today's earnings with the token and picks a map center from GPS, a manual pin or a fallback
 * point. It then lays out a header, the map, a status banner and floating buttons, and hands every
 * user action back to the caller through callbacks. DriverBottomNav shows the activity status and
 * hosts HoldToggleCircle, which calls its toggle callback only after a press lasts 1200 ms.
 * HoldToggleCircle also reports each change in holding, so the bar's hint text can follow the
 * press. DriverRatingBadge formats the rating shown in the header.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun DriverHomeTab(
  driverInfo: DriverStatusResponse,
  isOnline: Boolean,
  myLocation: MapPoint?,
  cancelNotice: Boolean,
  manualLocation: MapPoint? = null,
  gpsLocation: MapPoint? = null,
  correctionMode: Boolean = false,
  onToggleCorrection: () -> Unit = {},
  onMapPick: (Double, Double) -> Unit = { _, _ -> },
  onClearManual: () -> Unit = {},
  onNavigateWallet: () -> Unit = {},
  onNavigateProfile: () -> Unit = {},
  token: String = "",
  canReceiveOffers: Boolean = isOnline
) {
  val rawCenter = rememberCompanyMap(token)
  val driverOverlay = LocalDriverStatusOverlay.current
  val correctionVisible = driverMapCorrectionVisible(true, false)
  // Correction takes effect only when it is both visible and requested; with correctionMode true
  // but correctionVisible false, the map centers, picks and labels as if correction were off.
  val correction = correctionVisible && correctionMode
  BrandStatusBar(true)

  // درآمد خالص امروز
  var todayEarn by remember { mutableStateOf<EarningsPeriod?>(null) }
  // Keyed on token, driverInfo and isOnline, so earnings are fetched again whenever the status
  // object changes or the driver goes on or offline, and a new key cancels a request still
  // running. A blank token skips the request and keeps the previous figure. A failed response or a
  // thrown exception leaves todayEarn unchanged.
  LaunchedEffect(token, driverInfo, isOnline) {
    if (token.isBlank()) return@LaunchedEffect
    try {
      val outcome = Repositories.drivers.driverEarnings(token)
      // Only the today period is kept; a successful response with a null body sets it to null,
      // which the header shows as a dash.
      if (outcome.isSuccessful()) todayEarn = outcome.body()?.today
    } catch (_: Exception) {
    }
  }

  // مرکز نقشه: بدون تصحیح = GPS؛ تصحیح فعال = پین دستی؛ در نبود هر دو مختصات شرکت
  val center = when {
    // Example: with correction off, manualLocation is ignored and a null myLocation falls back to
    // rawCenter. With correction on, a manual pin wins even when GPS exists; without a pin,
    // myLocation is used, then rawCenter.
    !correction -> myLocation ?: rawCenter
    manualLocation != null -> manualLocation
    myLocation != null -> myLocation
    else -> rawCenter
  }
  // The GPS marker appears whenever gpsLocation is known, whatever the correction state. The
  // manual pin appears whenever correction is visible, even while correctionMode is off. center is
  // a key though unused inside, so the list is rebuilt when the center moves.
  val markers = remember(center, manualLocation, gpsLocation, correctionVisible) {
    listOfNotNull(
      gpsLocation?.copy(label = "موقعیت واقعی راننده", kind = PinKind.DRIVER),
      if (correctionVisible) manualLocation?.copy(label = "پین انتخابی (فقط نمایش)", kind = PinKind.ME) else null
    )
  }
  // Its value is passed to the map as recenterKey, and the recenter button increments it, so every
  // press produces a new key value even when the center has not changed.
  val recenterTrigger = remember { mutableStateOf(0) }
  Column(
    Modifier
      .fillMaxSize()
      .background(PelnenexColors.driverBg)
  ) {
    // هدر
    Surface(color = PelnenexColors.driverPrimary) {
      Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 14.dp)) {
        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text(tenantBrand(if (isCargoApp()) "راهدان راننده وانت" else "راهدان راننده"),
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
          Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            DriverRatingBadge(driverInfo.rating, true)
            Spacer(Modifier.width(8.dp))
            BrandAvatar(onNavigateProfile, true)
          }
        }
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
          ) {
            Column(Modifier.weight(1f)) {
              // Shows the net figure through toMoney with the toman unit, or a dash until earnings
              // load or after a blank result.
              Text(todayEarn?.let { "${toMoney(it.net)} تومان" } ?: "—",
                color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
              Text("درآمد خالص امروز", color = Color(0xFFC0CAD9), fontSize = 12.sp)
            }
            Surface(shape = RoundedCornerShape(12.dp), color = PelnenexColors.driverAccent) {
              Text(todayEarn?.let { "${toPersianDigits(it.trips.toString())} سفر" } ?: "— سفر",
                Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                color = PelnenexColors.driverPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
          }
          // matchParentSize makes the anchor take the size of the earnings row without changing
          // the Box's own measured size.
          DriverStatusAnchor(Modifier.matchParentSize(), true)
        }
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          // The dot follows canReceiveOffers while the label beside it follows isOnline, so an
          // online driver who cannot take offers sees the connected label next to a grey dot.
          Box(Modifier.size(8.dp).clip(CircleShape).background(if (canReceiveOffers) PelnenexColors.driverSuccess else Color(0xFF9AA7BA)))
          Spacer(Modifier.width(7.dp))
          Text(if (isOnline) "متصل" else "آفلاین", color = Color.White, fontSize = 12.sp,
            maxLines = 1)
          Spacer(Modifier.weight(1f))
          // A null wallet balance is shown as zero; tapping the text calls onNavigateWallet.
          Text("کیف پول: ${toMoney(driverInfo.wallet_balance ?: 0.0)}",
            color = Color(0xFFD0D8E5), fontSize = 12.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable(onClick = onNavigateWallet))
        }
      }
    }

    // نقشه
    Box(Modifier.fillMaxWidth().weight(1f)) {
      PelnenexMap(
        modifier = Modifier.fillMaxSize(),
        center = center,
        markers = markers,
        recenterKey = recenterTrigger.value,
        onMapClick = if (correction) onMapPick else null
      )
      DriverStatusAnchor(
        Modifier.matchParentSize().padding(start = 16.dp, top = 12.dp, end = 80.dp, bottom = 12.dp)
      )
      // The banner is hidden while the driver status overlay is visible, and a null overlay counts
      // as not visible. Otherwise it hides only for an online driver who cannot take offers and is
      // not correcting. Because of this condition, the final else text below is reached only when
      // the driver is offline.
      if (
        driverOverlay?.visible != true &&
        (!isOnline || canReceiveOffers || correction)
      ) {
        Surface(
          modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp),
          shape = RoundedCornerShape(24.dp),
          color = Color.White,
          shadowElevation = 2.dp
        ) {
          Text(
            when {
              correction -> "پین نمایشی را روی نقشه انتخاب کنید"
              canReceiveOffers -> "در انتظار درخواست سفر"
              else -> "برای دریافت سفر، فعالیت را روشن کنید"
            },
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = PelnenexColors.driverText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
      Column(Modifier.align(Alignment.BottomEnd).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (correctionVisible) {
          // The pencil button fills with the accent color while correctionMode is on and calls
          // onToggleCorrection when pressed; it exists only while correction is visible.
          Surface(
            onClick = onToggleCorrection,
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = if (correctionMode) PelnenexColors.driverAccent else Color.White,
            shadowElevation = 2.dp
          ) {
            Text("✎", Modifier.wrapContentSize(Alignment.Center),
              color = PelnenexColors.driverPrimary, fontWeight = FontWeight.Bold)
          }
          Spacer(Modifier.height(8.dp))
        }
        Surface(
          onClick = { recenterTrigger.value++ },
          modifier = Modifier.size(44.dp),
          shape = CircleShape,
          color = Color.White,
          shadowElevation = 2.dp,
        ) {
          Text("◎", Modifier.wrapContentSize(Alignment.Center),
            color = PelnenexColors.driverPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }
      }
      // The chip appears only when a manual pin exists and correction is off, letting the driver
      // discard the pin through onClearManual; while correcting it is hidden.
      if (correctionVisible && manualLocation != null && !correction) {
        Surface(
          onClick = onClearManual,
          modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
          shape = RoundedCornerShape(12.dp),
          color = Color.White
        ) {
          Text("قفل نقشه", Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = PelnenexColors.driverText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
      }
    }
  }
}

/** دکمه دوار وضعیت: نگه داشتن بیش از ۱.۲ ثانیه = سوییچ */
@Composable
fun HoldToggleCircle(
  isOnline: Boolean,
  buttonSize: Dp,
  onToggle: () -> Unit,
  enabled: Boolean = true,
  onHoldingChange: (Boolean) -> Unit = {}
) {
  // آیکون پاور با حلقه پیشرفت؛ نگه داشتن بیش از ۱.۲ ثانیه = سوییچ.
  val primary = if (isOnline && enabled) PelnenexColors.driverPrimary else PelnenexColors.driverTextMuted
  // progress is the ring fill from 0 to 1; holding is written by the pointer handler and read by
  // the effect below, which drives progress from it.
  var progress by remember { mutableStateOf(0f) }
  var holding by remember { mutableStateOf(false) }
  // The long-running effect reads these wrappers so it always calls the newest lambdas, without
  // restarting when the caller passes new ones on recomposition.
  val latestOnToggle = rememberUpdatedState(onToggle)
  val latestHoldingChange = rememberUpdatedState(onHoldingChange)
  // Restarts on every change of holding or enabled. Disabling during a hold clears holding,
  // reports false to the caller and resets the ring to empty.
  LaunchedEffect(holding, enabled) {
    if (!enabled) holding = false
    latestHoldingChange.value(holding)
    if (!holding) { progress = 0f; return@LaunchedEffect }
    val start = System.currentTimeMillis()
    while (isActive && holding) {
      val elapsed = System.currentTimeMillis() - start
      // Example: after 600 ms progress is 0.5, a half ring; at 1200 ms it reaches 1 and the toggle
      // fires. Releasing earlier sets holding false, which cancels this run, and the restarted run
      // resets progress to 0.
      progress = (elapsed / 1200f).coerceIn(0f, 1f)
      if (progress >= 1f) {
        latestOnToggle.value()
        // Clearing holding here limits each press to a single toggle even if the finger stays
        // down; the later release sets holding false again with no further effect.
        holding = false
        progress = 0f
        break
      }
      delay(16L)
    }
  }
  Box(contentAlignment = Alignment.Center) {
    // The ring canvas is 26 dp larger than the button, leaving 13 dp on each side. Stroke widths
    // are 5 dp converted to pixels through density.
    Canvas(Modifier.size(buttonSize + 26.dp)) {
      drawCircle(
        color = PelnenexColors.driverBorder,
        style = Stroke(width = 5f * density)
      )
      // The arc starts at the top (-90°) and sweeps clockwise in proportion to progress; for
      // example, 0.25 gives 90°.
      if (progress > 0f) {
        drawArc(
          color = primary,
          startAngle = -90f,
          sweepAngle = 360f * progress,
          useCenter = false,
          style = Stroke(width = 5f * density, cap = StrokeCap.Round)
        )
      }
    }
    Box(
      Modifier
        .size(buttonSize)
        .clip(CircleShape)
        .background(if (isOnline && enabled) PelnenexColors.driverAccent else PelnenexColors.driverBorder)
        .pointerInput(enabled) {
          // Keyed on enabled, so the gesture handler is rebuilt when enabled changes. holding
          // stays true until tryAwaitRelease returns, whether the press was released or cancelled.
          detectTapGestures(onPress = {
            if (enabled) {
              holding = true
              tryAwaitRelease()
              holding = false
            }
          })
        },
      contentAlignment = Alignment.Center
    ) {
      // آیکون پاور = استروک دایره‌ای بدون بخش بالا + خط عمودی
      Canvas(Modifier.size(buttonSize * 0.36f)) {
        val sw = 3.5f * density
        // The radius is reduced by half the stroke width so the stroke stays inside the canvas.
        val r = (size.minDimension / 2f) - sw / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Sweeping 290° from -55° leaves a 70° gap centered on the top. The vertical line runs
        // through that gap from the canvas top down to 15% of the radius above center.
        drawArc(
          color = primary,
          startAngle = -55f,
          sweepAngle = 290f,
          useCenter = false,
          topLeft = Offset(cx - r, cy - r),
          size = Size(2 * r, 2 * r),
          style = Stroke(width = sw, cap = StrokeCap.Round)
        )
        drawLine(
          color = primary,
          start = Offset(cx, 0f),
          end = Offset(cx, cy - r * 0.15f),
          strokeWidth = sw,
          cap = StrokeCap.Round
        )
      }
    }
  }
}

/** نوار پایین راننده: وضعیت فعالیت + دکمه دوار. */
@Composable
fun DriverBottomNav(
  selectedTab: String,
  isOnline: Boolean,
  onTabSelect: (String) -> Unit,
  onToggleOnline: () -> Unit,
  isConnecting: Boolean = false,
  canReceiveOffers: Boolean = isOnline
) {
  Surface(color = PelnenexColors.driverBg) {
    Column {
      HorizontalDivider(color = PelnenexColors.driverBorder)
      // The status row appears only on the home tab. Its holding state lives inside this branch,
      // so it is reset when another tab is selected.
      if (selectedTab == "home") {
        var holding by remember { mutableStateOf(false) }
        Row(
          Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Column(Modifier.weight(1f)) {
            Text(
              "وضعیت فعالیت",
              color = PelnenexColors.driverTextMuted,
              fontSize = 11.sp,
              maxLines = 1
            )
            val live = isOnline
            Row(verticalAlignment = Alignment.CenterVertically) {
              Box(
                Modifier
                  .size(8.dp)
                  .clip(CircleShape)
                  .background(
                    if (canReceiveOffers) PelnenexColors.driverSuccess
                    else PelnenexColors.driverTextMuted
                  )
              )
              Spacer(Modifier.width(8.dp))
              // Label priority: connecting first, then ready for offers, then online but not
              // receiving, then activity off.
              Text(
                if (isConnecting) "در حال اتصال…"
                else if (canReceiveOffers) "آماده دریافت سفر"
                else if (live) "دریافت سفر متوقف است"
                else "فعالیت خاموش است",
                color = PelnenexColors.driverText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
              )
            }
            // holding comes from HoldToggleCircle's onHoldingChange, so this hint switches to the
            // hold prompt for as long as a press lasts.
            Text(
              if (holding) "نگه دارید…"
              else if (live) "برای خاموش کردن نگه دارید"
              else "برای روشن کردن نگه دارید",
              color = PelnenexColors.driverTextMuted,
              fontSize = 10.sp,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis
            )
          }
          // Disabled while connecting, so presses are ignored, and a hold already in progress is
          // cancelled without toggling.
          HoldToggleCircle(isOnline, 46.dp, onToggleOnline, enabled = !isConnecting) { holding = it }
        }
      }
      // Tab navigation is shown on every tab, below the status row when that row is present.
      BrandNavigation(selectedTab, true, onTabSelect)
    }
  }
}

/** The driver's average rating as a star and a number; a dash until there is one. */
@Composable
fun DriverRatingBadge(rating: Double?, onDark: Boolean = false) {
  Surface(shape = RoundedCornerShape(12.dp), color = if (onDark) Color.White.copy(alpha = 0.14f) else PelnenexColors.driverAccentTint) {
    // Formatting with the US locale gives Latin digits and a dot before toPersianDigits converts
    // them; for example, 4.66 becomes 4.7. A null rating shows a dash.
    Text("★ " + (rating?.let { toPersianDigits(String.format(java.util.Locale.US, "%.1f", it)) } ?: "—"),
      Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
      color = if (onDark) Color.White else PelnenexColors.driverText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
}

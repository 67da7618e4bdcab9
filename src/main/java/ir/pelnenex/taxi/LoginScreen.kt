/*
 * Drives phone-number sign-in with a one-time code for the cargo build, and hands non-cargo builds
 * to PassengerLoginScreen. LoginScreen keeps the number, the code, a stage flag, a busy flag, an
 * error and a resend countdown as Compose state. sendOtp moves the screen from the phone stage to
 * the code stage through the session repository. The verify button passes the collected values to
 * verifyOtp, together with setters for the error and busy flags, so it can report back. A
 * LaunchedEffect ticks the countdown down between sends, and RolePill is a separate selectable
 * pill whose colors and elevation follow its selected flag.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: (String, String, String) -> Unit) {
    // Returning early here means the cargo state below is never created for the passenger build;
    // onLoggedIn is then called only through verifyOtp with whatever three strings it supplies.
    if (!isCargoApp()) {
        PassengerLoginScreen(onLoggedIn)
        return
    }
    // State kept with rememberSaveable survives recreation, so the stage, the typed number and the
    // countdown resume; loading and error use plain remember and start fresh.
    var mobile by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var otpSent by rememberSaveable { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // role selects the driver or passenger accent, icon and texts, starts as passenger and is
    // forwarded to verifyOtp.
    var role by rememberSaveable { mutableStateOf("passenger") }
    var resendIn by rememberSaveable { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isDriver = role == "driver"
    val accent = if (isDriver) PelnenexColors.driverPrimary else PelnenexColors.paxPrimary
    val accentSoft = if (isDriver) PelnenexColors.driverAccentTint else PelnenexColors.paxPrimaryTint

    // Because resendIn is a key, each decrement restarts this effect, which waits one second and
    // decrements again; starting from 3 it shows 3, 2, 1 and stops at 0, and leaving the code
    // stage restarts it with nothing to do.
    LaunchedEffect(otpSent, resendIn) {
        if (otpSent && resendIn > 0) {
            delay(1000)
            resendIn -= 1
        }
    }

    // Requests a one-time code; ignored while loading, for an invalid number or during the resend cooldown.
    fun sendOtp() {
        // The loading check also absorbs repeated taps, since a second call made while a request
        // is in flight returns here.
        if (loading || !passengerValidMobile(mobile) || resendIn > 0) return
        loading = true
        error = null
        scope.launch {
            try {
                // The connectivity check sits inside the try, so any exception it raises is turned
                // into a connection message by the catch below.
                checkLoginConnectivity(context)
                val outcome = Repositories.session.requestOtp(RequestOtpBody(mobile))
                if (outcome.isSuccessful()) {
                    otpSent = true
                    // The previous code is cleared first, and a debug_code in the response, when
                    // present, is written straight into the field so the code stage opens
                    // prefilled.
                    code = ""
                    outcome.body()?.debug_code?.let { code = it }
                    // The cooldown follows the server's expires_in_seconds and falls back to 120
                    // when the body or field is missing; a value of 90 gives a 90-second wait
                    // before resend is offered.
                    resendIn = outcome.body()?.expires_in_seconds ?: 120
                } else if (outcome.code() == 429) {
                    error = "به\u200cتازگی چند کد برای این شماره ارسال شده. چند دقیقه صبر کنید."
                } else {
                    // Other failures build their message from the HTTP status plus the error
                    // parsed from the raw error body text.
                    error = registrationLoginError(outcome.code(), apiErrorOf(outcome.errorBody()?.string()))
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a coroutine cancelled with the scope ends
                // quietly instead of showing a connection error.
                if (e is CancellationException) throw e
                error = loginConnectionMessage(context, e)
            }
            // Reached after success and after every handled failure, so the spinner stops whatever
            // the outcome.
            loading = false
        }
    }

    // imePadding lifts the form above the keyboard, and the scrolling column keeps every field
    // reachable on short screens.
    Box(
        Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .imePadding()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (isDriver) Icons.Filled.DirectionsCar else Icons.Filled.NearMe, null, Modifier.size(36.dp), tint = accent)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                tenantBrand(if (isCargoApp()) {
                    if (isDriver) "راهدان راننده وانت" else "راهدان بار"
                } else {
                    if (isDriver) "راهدان راننده" else "راهدان مسافر"
                }),
                color = PelnenexColors.driverText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (isDriver) "برای شروع فعالیت وارد شوید"
                else "سفر بعدی\u200cتان از اینجا شروع می\u200cشود",
                color = PelnenexColors.driverTextMuted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(32.dp))
            Spacer(Modifier.height(20.dp))
            if (!otpSent) {
                // The number field takes the modifier that LoginPhoneActions supplies; its filter
                // keeps only characters Character.digit accepts, so Persian digits such as ۰۹۱۲
                // become 0912, letters are dropped and the result is cut to 11 characters.
                LoginPhoneActions { fieldMod ->
                    OutlinedTextField(
                        mobile,
                        { mobile = it.mapNotNull { ch -> Character.digit(ch, 10).takeIf { it >= 0 }?.toString() }.joinToString("").take(11) },
                        modifier = fieldMod.fillMaxWidth(),
                        enabled = !loading,
                        label = { Text("شماره موبایل") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(16.dp))
                    // This mirrors the number and loading checks in sendOtp, so the button is
                    // disabled exactly when those checks would reject the tap.
                    val canSend = passengerValidMobile(mobile) && !loading
                    Button(
                        {
                            sendOtp()
                        },
                        Modifier.fillMaxWidth().height(56.dp),
                        enabled = canSend,
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) {
                        // While a request runs, a spinner replaces the button label.
                        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White) else Text("دریافت کد", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // The code stage shows a hint next to a button that returns to the number stage.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "کد موقت جلسه را از فروشنده بگیرید؛ سفرها آزمایشی\u200cاند؛ موقعیت از GPS گوشی دریافت می\u200cشود.",
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 13.sp,
                    )
                    // resendIn is zeroed along with the code and error so that a fresh send from
                    // the number stage is not blocked by the old cooldown.
                    TextButton(
                        onClick = {
                            otpSent = false
                            code = ""
                            error = null
                            resendIn = 0
                        },
                        enabled = !loading,
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                    ) {
                        Text(
                            "ویرایش شماره",
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The code field uses the same digit filter as the number field but caps input at
                // six digits.
                OutlinedTextField(code, { code = it.mapNotNull { ch -> Character.digit(ch, 10).takeIf { it >= 0 }?.toString() }.joinToString("").take(6) }, Modifier.fillMaxWidth(), enabled = !loading, label = { Text("کد تأیید") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                Spacer(Modifier.height(16.dp))
                // Verification is offered only for exactly six digits; shorter input keeps the
                // button disabled.
                val canVerify = code.length == 6 && !loading
                Button(
                    {
                        // loading is set before launching so the button disables at once; after
                        // that it is cleared only by verifyOtp through the setter passed to it.
                        loading = true
                        error = null
                        scope.launch {
                            verifyOtp(context, mobile, code, role, onLoggedIn, { error = it }, { loading = it })
                        }
                    },
                    Modifier.fillMaxWidth().height(56.dp),
                    enabled = canVerify,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) {
                    if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White) else Text("تأیید و ورود", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                // The countdown text and the resend button are mutually exclusive, switching when
                // resendIn reaches zero.
                if (resendIn > 0) {
                    Text(
                        "ارسال مجدد کد تا $resendIn ثانیه دیگر",
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 12.5.sp,
                    )
                } else {
                    // Resend reuses sendOtp, so a successful resend clears the typed code and
                    // restarts the cooldown from the server's value.
                    TextButton(
                        onClick = {
                            sendOtp()
                        },
                        enabled = !loading,
                    ) {
                        Text(
                            "ارسال مجدد کد",
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            if (error != null) {
                Spacer(Modifier.height(16.dp))
                // error is a delegated var and cannot be smart-cast after the null check, hence
                // the fallback to an empty string.
                Text(error ?: "", color = PelnenexColors.driverDanger, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * RolePill is a clickable rounded pill; a selected pill uses the passenger primary fill, white
 * text and higher elevation.
 */
@Composable
fun RolePill(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // An unselected pill is white, with muted text and elevation 1.
    val background = if (selected) PelnenexColors.paxPrimary else Color.White
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(13.dp),
        color = background,
        shadowElevation = if (selected) 3.dp else 1.dp,
    ) {
        Text(
            label,
            Modifier.padding(vertical = 12.dp),
            color = if (selected) Color.White else PelnenexColors.driverTextMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Runs a two-step passenger sign-in in Compose. The first step takes a mobile number and requests
 * a one-time code. The second step takes a six-digit code, verifies it and passes the returned
 * token, role and mobile to onLoggedIn. The saved flag sent chooses which step is drawn. Both
 * steps share the loading, message and countdown state, so only one request runs at a time and
 * resending stays blocked until resendAt passes. The two top-level helpers clean typed input and
 * check the number's shape, and the field handlers and button rules build on them.
 */
package ir.pelnenex.taxi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps only characters that digitToIntOrNull reads as decimal digits, maps each value back
 * through digitToChar, then truncates to max. Any Unicode decimal digit therefore comes out as an
 * ASCII digit, so "۰۹۱۲" becomes "0912". Anything else is dropped, so "+98 912" with max 11 gives
 * "98912".
 */
fun passengerDigits(input: String, max: Int) =
    input.mapNotNull { char -> char.digitToIntOrNull()?.digitToChar() }.take(max).joinToString("")

/**
 * True only for exactly eleven ASCII digits starting with "09". For example, "09123456789" passes,
 * while the ten-character "9123456789" fails.
 */
fun passengerValidMobile(value: String) =
    value.length == 11 && value.startsWith("09") && value.all { it in '0'..'9' }

/**
 * onLoggedIn receives the verify response's token, role and mobile, in that order.
 */
@Composable
fun PassengerLoginScreen(onLoggedIn: (String, String, String) -> Unit) {
    val context = LocalContext.current
    // The rememberSaveable values survive configuration changes. seconds, loading and message use
    // plain remember and start over.
    var mobile by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }
    // An absolute wall-clock time in milliseconds, so the remaining wait can be recomputed after
    // recreation. A value of 0 means no wait.
    var resendAt by rememberSaveable { mutableLongStateOf(0L) }
    // Derived from resendAt by the effect below and never set elsewhere.
    var seconds by remember { mutableIntStateOf(0) }
    // Blocks overlapping requests and disables the inputs and buttons while a call is in flight.
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Counts down the seconds left until a new code may be requested.
    LaunchedEffect(resendAt) {
        // The effect is keyed on resendAt, so each successful send cancels the old loop and starts
        // a new one. With resendAt at 0, the first pass sets seconds to 0 and stops.
        while (true) {
            // Adding 999 rounds up, so 1500 ms left shows 2 and 1 ms left shows 1. The display
            // therefore hits 0 only once the deadline is past. A past deadline clamps to 0: -5000
            // gives (-4001)/1000 = -4, which becomes 0.
            seconds = ((resendAt - System.currentTimeMillis() + 999) / 1000)
                .toInt().coerceAtLeast(0)
            if (seconds == 0) break
            delay(1000)
        }
    }
    fun send() {
        // The same checks as the button's enabled state, repeated here because the keyboard Done
        // action calls send directly.
        if (loading || !passengerValidMobile(mobile) || seconds > 0) return
        loading = true
        message = null
        scope.launch {
            try {
                // On success the screen moves to the code step and clears any old code. It also
                // sets the deadline from the server's expires_in_seconds, or 120 if absent, so 90
                // gives now + 90000 ms.
                val response = Repositories.session.requestOtp(RequestOtpBody(mobile))
                if (response.isSuccessful) {
                    sent = true
                    code = ""
                    resendAt = System.currentTimeMillis() +
                        (response.body()?.expires_in_seconds ?: 120) * 1000L
                } else if (response.code() == 429) {
                    message = "تعداد درخواست‌ها زیاد است؛ کمی بعد دوباره تلاش کنید."
                } else {
                    // Uses the server's parsed error text when apiErrorOf returns one, otherwise a
                    // generic retry message.
                    message = apiErrorOf(response.errorBody()?.string())
                        ?: "ارسال کد ممکن نشد؛ دوباره تلاش کنید."
                }
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) {
                // Any exception other than cancellation lands here. Cancellation is rethrown above
                // so that leaving the screen ends the coroutine without writing a message. mobile
                // is left untouched, so the user can retry as is.
                message = "ارتباط با سرور برقرار نشد؛ شماره شما حفظ شده است."
            } finally { loading = false }
        }
    }
    fun verify() {
        // Needs exactly six digits, which passengerDigits already caps the field to.
        if (loading || code.length != 6) return
        loading = true
        message = null
        scope.launch {
            try {
                // The installation id is sent with the mobile, the code and the fixed role
                // "passenger".
                val identity = InstallationIdentity.id(context)
                val response = Repositories.session.verifyOtp(
                    VerifyOtpBody(mobile, code, "passenger", identity)
                )
                val body = response.body()
                // Success needs both a 2xx status and a parsed body. A 2xx with an empty body
                // falls through to the error mapping.
                if (response.isSuccessful && body != null) {
                    onLoggedIn(body.token, body.role, body.mobile)
                    // Skips writing a message, though the finally block still clears loading after
                    // onLoggedIn returns.
                    return@launch
                }
                // Turns the status code and any parsed server error into the text shown, through
                // registrationLoginError.
                message = registrationLoginError(
                    response.code(),
                    apiErrorOf(response.errorBody()?.string())
                )
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { message = "ارتباط با سرور برقرار نشد؛ دوباره تلاش کنید." }
            finally { loading = false }
        }
    }
    // Ignored while a request runs. Returning to the first step keeps mobile and resendAt, so the
    // countdown continues there and a second send stays blocked until it ends.
    fun back() {
        if (loading) return
        sent = false
        code = ""
        message = null
    }
    // Enabled only on the code step. On the number step, system back keeps its default handling.
    BackHandler(sent) { back() }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        if (sent) {
            IconButton(
                onClick = ::back,
                enabled = !loading,
                content = { Text("←", color = PassengerDesign.ink, fontSize = 22.sp) }
            )
            Spacer(Modifier.height(40.dp))
            Text(
                "کد تأیید را وارد کنید",
                color = PassengerDesign.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "کد شش\u200cرقمی جلسه را از فروشنده دریافت کنید.",
                color = PassengerDesign.muted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(28.dp))
            // Forced left-to-right so the boxes read in the same order as the code's indices, even
            // inside a right-to-left layout.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // The typed text is transparent; each digit is drawn in its own box.
                BasicTextField(
                    value = code,
                    onValueChange = { code = passengerDigits(it, 6); message = null },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                    enabled = !loading,
                    textStyle = TextStyle(
                        color = Color.Transparent,
                        fontSize = 22.sp,
                        textAlign = TextAlign.Center
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { verify() }),
                    singleLine = true,
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth()) {
                            // Six boxes, one per code position. The box at index code.length gets
                            // the blue border as the next one to fill. With all six typed, no
                            // index equals 6, so none is highlighted.
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                repeat(6) { index ->
                                    Surface(
                                        Modifier.weight(1f).height(58.dp),
                                        RoundedCornerShape(10.dp),
                                        Color.White,
                                        border = BorderStroke(
                                            1.dp,
                                            if (index == code.length) PassengerDesign.blue else PassengerDesign.line
                                        )
                                    ) {
                                        Box(contentAlignment = Alignment.Center) {
                                            Text(
                                                code.getOrNull(index)?.toString() ?: "",
                                                color = PassengerDesign.ink,
                                                fontSize = 24.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                            // The real field is laid over the boxes, so taps and keyboard input
                            // still reach it while its own text stays transparent.
                            Box(
                                Modifier.fillMaxSize().padding(horizontal = 8.dp),
                                contentAlignment = Alignment.Center
                            ) { inner() }
                        }
                    }
                )
            }
            Spacer(Modifier.height(18.dp))
            // The third argument is true only once six digits are typed.
            PaxButton("تأیید و ورود", ::verify, code.length == 6, loading)
            // Shares send's guard. A successful resend clears the code and restarts the countdown
            // through a new resendAt.
            TextButton(
                onClick = ::send,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !loading && seconds == 0
            ) {
                Text(
                    if (seconds > 0) "ارسال مجدد کد تا $seconds ثانیه" else "ارسال مجدد کد"
                )
            }
            PaxNotice(
                "کد ورود را در اختیار دیگران قرار ندهید. برای اصلاح شماره، از دکمه بازگشت استفاده کنید."
            )
        } else {
            Spacer(Modifier.height(54.dp))
            // Centers the pin icon beside the tenant brand text.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    null,
                    Modifier.size(40.dp),
                    tint = PassengerDesign.blue
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    tenantBrand("راهدان"),
                    color = PassengerDesign.ink,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "همراه مطمئن در مسیرهای شهری",
                Modifier.fillMaxWidth().padding(top = 12.dp),
                color = PassengerDesign.muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            // The aspect ratio sets height to width × 448 / 1408, so a 352 dp wide image is 112 dp
            // tall and FillWidth scales it to that box.
            Image(
                painter = painterResource(id = R.drawable.passenger_login_skyline),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1408f / 448f),
                alignment = Alignment.Center,
                contentScale = ContentScale.FillWidth
            )
            Spacer(Modifier.height(12.dp))
            Surface(
                Modifier.fillMaxWidth(),
                RoundedCornerShape(24.dp),
                Color.White,
                border = BorderStroke(1.dp, PassengerDesign.line)
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text(
                        "ورود یا ثبت\u200cنام",
                        color = PassengerDesign.ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "شناسه و کد جلسه را از فروشنده بگیرید؛ سفرها آزمایشی\u200cاند؛ موقعیت از GPS گوشی دریافت می\u200cشود.",
                        color = PassengerDesign.muted,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(24.dp))
                    // The lambda gets phoneField, a Modifier the text field then extends with
                    // fillMaxWidth.
                    LoginPhoneActions { phoneField ->
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            // Left-to-right so the digits of the number keep their order in a
                            // right-to-left layout.
                            OutlinedTextField(
                                value = mobile,
                                onValueChange = { mobile = passengerDigits(it, 11); message = null },
                                modifier = phoneField.fillMaxWidth(),
                                enabled = !loading,
                                placeholder = { Text("09123456789") },
                                leadingIcon = { Text("☎") },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Phone,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(onDone = { send() }),
                                singleLine = true,
                                shape = PassengerDesign.radius
                            )
                        }
                        Spacer(Modifier.height(20.dp))
                        // After backing out of the code step with time left, the label shows the
                        // remaining seconds instead of the request text.
                        PaxButton(
                            if (seconds > 0) "ارسال مجدد تا $seconds ثانیه" else "دریافت کد تأیید",
                            ::send,
                            passengerValidMobile(mobile) && seconds == 0,
                            loading
                        )
                    }
                }
            }
        }
        // Shared by both steps. It is cleared by each edit, each new request and back, so it only
        // ever shows the latest failure.
        message?.let {
            Spacer(Modifier.height(16.dp))
            PaxNotice(it, true)
        }
    }
}

package ir.pelnenex.taxi

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The driver's wallet tab against the backend stand-in; a tall screen holds the whole list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h5000dp")
class DriverWalletTest {
    private val backend = TestBackend.backend

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil {
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    // A list that is still swapping its rows can fail a read; the next frame is read again.
    private fun count(text: String) = runCatching { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size }.getOrDefault(-1)

    private fun shows(text: String) = count(text) > 0

    private fun click(text: String) {
        waitUntil { shows(text) }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    @Test
    fun balanceEarningsPagingFiltersAndAWithdrawalCancelled() {
        val mobile = TestBackend.freshDriver()
        val token = "Token " + TestBackend.signIn(mobile)
        repeat(22) { backend.adjustWallet(mobile, 10_000) }
        runBlocking {
            val saved = Repositories.wallets.saveBankAccount(token, BankAccountBody("IR00017" + "0".repeat(18) + "1", "علی رانا"))
            assertTrue("${saved.code()} ${saved.errorBody()?.string()}", saved.isSuccessful)
            val requested = Repositories.wallets.requestWithdrawal(token, WithdrawRequestBody(60_000))
            assertTrue("${requested.code()} ${requested.errorBody()?.string()}", requested.isSuccessful)
        }
        compose.mainClock.autoAdvance = false
        compose.setContent { DriverWalletTab(token) }

        waitUntil { shows("220,000 تومان") && shows("قابل برداشت: 160,000 تومان") && shows("بانک ملی") }
        // Earnings and withdrawals come in after the wallet.
        waitUntil { shows("درآمد خالص سفرها") && shows("لغو درخواست") }
        // The demo wallet is view-only: its actions stay disabled.
        compose.onAllNodes(hasText("شارژ کیف پول") and hasClickAction())[0].assertIsNotEnabled()

        // Twenty transactions a page; the rest come with "show more".
        waitUntil { count("اصلاح موجودی") == 20 }
        click("نمایش بیشتر")
        waitUntil { count("اصلاح موجودی") == 22 }

        // A kind with no transactions, then all of them again.
        click("شارژ")
        waitUntil { shows("تراکنشی از این نوع نیست") }
        click("همه")
        waitUntil { count("اصلاح موجودی") == 20 }

        click("لغو درخواست")
        waitUntil { shows("درخواست لغو شد") && !shows("لغو درخواست") }
        waitUntil { shows("قابل برداشت: 220,000 تومان") }
    }

    @Test
    fun aRefusedLoadShowsTheErrorAndRetries() {
        compose.mainClock.autoAdvance = false
        compose.setContent { DriverWalletTab("Token not-a-session") }
        waitUntil { shows("خطا در دریافت اطلاعات کیف پول") }
        click("تلاش مجدد")
        waitUntil { shows("خطا در دریافت اطلاعات کیف پول") }
        assertEquals(1, count("تلاش مجدد"))
    }
}

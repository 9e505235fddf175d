/*
 * Robolectric tests that start MainActivity through launchMain and check what its WebView and
 * WebViewClient do: which URL loads at start, the settings it turns on, back navigation, the
 * prompt for an untrusted certificate and how trust is remembered, and the error page. Each test
 * gets a fresh activity. The client callbacks are called directly with hand-built requests, errors
 * and SSL handlers. After each dialog button click the main looper is idled, so the click's posted
 * work runs before the assertions. Remembered trust is read back from the "approved_certs" set in
 * the default SharedPreferences.
 */
package de.dravinix.powerranger

import android.app.AlertDialog
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.preference.PreferenceManager
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val startUrl = "https://backend.test/"

    @Test
    fun startLoadsTheSavedUrlWithJavaScriptAndDomStorage() {
        val main = launchMain(startUrl)
        val web = main.findViewById<WebView>(R.id.webView)

        assertEquals(startUrl, main.webView().lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // With a saved URL no other screen is started, so the setup wizard stays closed.
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun startWithoutUrlOpensTheWizardOnce() {
        val main = launchMain(null)

        main.openStarted(SetupWizardActivity::class.java)
        // Without a URL nothing is loaded into the WebView.
        assertNull(main.webView().lastLoadedUrl)
        // openStarted above took the one started wizard, so a null here shows MainActivity asked
        // for it only once during setup.
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun backGoesBackInHistoryAndOtherwiseKeepsTheActivityOpen() {
        val main = launchMain(startUrl)

        // The history is empty, so back neither calls goBack nor finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(0, main.webView().goBackInvocations)

        // Two pushed entries give the shadow a page to go back to, so the next back press reaches
        // goBack exactly once.
        main.webView().pushEntryToHistory(startUrl)
        main.webView().pushEntryToHistory("${startUrl}page")
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertFalse(main.isFinishing)
    }

    @Test
    fun untrustedCertificateAsksOnceAndRemembersTrust() {
        val main = launchMain(startUrl)
        val client = main.webView().webViewClient
        // The same error object is reused for all three rounds, so each round presents the same
        // certificate.
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate(selfSigned()), startUrl)

        val cancelled = RecordingHandler()
        client.onReceivedSslError(null, cancelled, error)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(first).message.contains("Fingerprint: $fingerprint"))
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Dialog button clicks are delivered through the main looper, so the handler's answer is
        // only set after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cancel", cancelled.answer)
        // Cancelling must leave nothing stored.
        assertTrue(approvedCerts(main).isEmpty())

        val trusted = RecordingHandler()
        client.onReceivedSslError(null, trusted, error)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("proceed", trusted.answer)
        // Accepting stores exactly this certificate's fingerprint.
        assertEquals(setOf(fingerprint), approvedCerts(main))

        // Clearing the recorded dialogs lets the null check below show that the third error raised
        // no new prompt.
        ShadowAlertDialog.reset()
        val later = RecordingHandler()
        client.onReceivedSslError(null, later, error)
        // The stored fingerprint is matched, and proceed is answered at once without a dialog.
        assertEquals("proceed", later.answer)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun unreachableBackendShowsTheErrorPageOnlyForTheStartUrl() {
        val main = launchMain(startUrl)
        val web = main.findViewById<WebView>(R.id.webView)
        val client = main.webView().webViewClient

        // A host-lookup failure on the start URL's main frame replaces the page with inline HTML
        // that names the URL.
        client.onReceivedError(web, request(startUrl), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertTrue(main.webView().lastLoadDataWithBaseURL.data.contains("<strong style=\"color:#0f4651;\">URL:</strong> $startUrl"))

        web.loadUrl("https://other.test/")
        // A bad-URL error on another page changes nothing, because lastLoadedUrl is still the page
        // loaded above.
        client.onReceivedError(web, request("https://other.test/"), error(WebViewClient.ERROR_BAD_URL))
        assertEquals("https://other.test/", main.webView().lastLoadedUrl)
        // Errors for subresources (mainFrame = false) are ignored, even host-lookup failures.
        client.onReceivedError(web, request("https://other.test/app.js", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals("https://other.test/", main.webView().lastLoadedUrl)
        // A host-lookup failure on a main frame other than the start URL loads the start URL again
        // instead of the error page.
        client.onReceivedError(web, request("https://other.test/"), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(startUrl, main.webView().lastLoadedUrl)
    }

    /**
     * The fingerprint the dialog must show, and the value stored, for the certificate from
     * selfSigned().
     */
    private val fingerprint = "e723ebec781152a8ee759dff108dfa67610afdfef252430612cde8b61b7ea701"

    /**
     * trimIndent strips the shared indentation so the PEM lines start at column zero and the X.509
     * factory can parse them.
     */
    private fun selfSigned() = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream("""
        -----BEGIN CERTIFICATE-----
        MIIBhjCCASugAwIBAgIUB5Xazvba3+ZOEejp4/vbcYDqgZQwCgYIKoZIzj0EAwIw
        FzEVMBMGA1UEAwwMYmFja2VuZC50ZXN0MCAXDTI2MTIxNjE5NDUxM1oYDzIxMjYx
        MTIyMTk0NTEzWjAXMRUwEwYDVQQDDAxiYWNrZW5kLnRlc3QwWTATBgcqhkjOPQIB
        BggqhkjOPQMBBwNCAAS1InuDrKPxshAkQy99nyaT6Xat2OyXaBZaME6DOZobUF42
        c8XrfPY9om9ArjBSUglzeTCogNigGaxdRFHrvBdNo1MwUTAdBgNVHQ4EFgQUcvR1
        2eCRuP1qUGQsPdZfOse9J2cwHwYDVR0jBBgwFoAUcvR12eCRuP1qUGQsPdZfOse9
        J2cwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEA55xFudegu9jo
        l5dSoseUaB6yv4Ra25d9bNIuUJUIfbUCIQCEXJ4Je5hakkbxBq/eot2M7Evfvge1
        hbMGiPC6IQbHuw==
        -----END CERTIFICATE-----
        """.trimIndent().toByteArray())) as X509Certificate

    /**
     * The default empty set makes the !! hold when nothing has been approved yet.
     */
    private fun approvedCerts(main: MainActivity) =
        PreferenceManager.getDefaultSharedPreferences(main).getStringSet("approved_certs", emptySet())!!

    /**
     * answer stays "" until proceed or cancel is called, and then keeps the last call.
     */
    private class RecordingHandler : SslErrorHandler() {
        var answer = ""
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    /**
     * mainFrame defaults to true, so only subresource requests need to pass false.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the code varies; every error gets the same description.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::ERR_FAILED"
    }
}

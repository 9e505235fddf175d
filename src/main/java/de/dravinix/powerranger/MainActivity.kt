/*
 * Hosts a WebView that shows a backend page whose URL comes from BackendUrlSettings, and sends the
 * user to a setup wizard while that URL is missing. onCreate configures the view and the back and
 * settings handlers, then either launches the wizard or loads the start URL, and onResume repeats
 * the wizard check each time the activity returns. A result from the settings or wizard screen can
 * ask for a reload, which clears history, loads the start URL again, and lets the nested client
 * clear history once more when that page finishes. The nested client also asks the user before
 * accepting a certificate that fails SSL checks, remembering accepted fingerprints in shared
 * preferences. It turns main-frame connection failures into a reload of the start page or an
 * inline error page.
 */
package de.dravinix.powerranger

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.security.MessageDigest

/**
 * Owns the single WebView and its client; both lateinit fields are assigned in onCreate before
 * anything else here uses them, and onResume checks initialization before touching the view.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var webViewClient: MyWebViewClient
    /**
     * The two request codes must differ, because onActivityResult relies on them alone to tell a
     * settings result from a wizard result.
     */
    private val settingsRequestCode = 100
    private val setupWizardRequestCode = 101
    /**
     * Prevents a second wizard launch while one is running. It is set when the wizard starts and
     * cleared only when the wizard's result arrives, which happens before onResume. If the URL is
     * still missing, onActivityResult relaunches the wizard and sets the flag again, so the
     * following onResume does not start a duplicate.
     */
    private var isSetupWizardOpen: Boolean = false
    companion object {
        private const val TAG = "PowerRanger"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // With readAgain false, defaults from R.xml.preferences are applied only on the first
        // call, so values the user has saved are not overwritten. This runs before
        // BackendUrlSettings is read below.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)

        webView = findViewById(R.id.webView)

        // This background colour shows wherever no page content covers the view.
        webView.setBackgroundColor(Color.parseColor("#2b3035"))

        // Set the custom WebViewClient to handle SSL errors and URL loading
        webViewClient = MyWebViewClient(this)
        webView.webViewClient = webViewClient

        // Remote content debugging is enabled only when the FLAG_DEBUGGABLE bit is set in the
        // application flags, meaning the masked value is non-zero.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        // These settings are applied before loadStartingUrl runs, so the first page already loads
        // with JavaScript and DOM storage enabled.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        Log.w(TAG, "Now with DomStorageEnabled")
        
        // This callback stays enabled, so it consumes every back press. With history the view goes
        // back one page; without history the press does nothing and the activity is not finished.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        val fabSettings = findViewById<FloatingActionButton>(R.id.fab_settings)
        // Settings is opened for a result so that it can request a reload through the
        // reload_webview extra.
        fabSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivityForResult(intent, settingsRequestCode)
        }

        // While the wizard is launched no URL is loaded; the page loads later, when the wizard
        // returns a result that requests a reload.
        if (showSetupWizardIfNeeded()) {
            return
        }

        loadStartingUrl()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after the first onCreate. If onCreate has just launched the
        // wizard, isSetupWizardOpen keeps this call from launching it a second time.
        if (::webView.isInitialized) {
            showSetupWizardIfNeeded()
        }
    }

    /**
     * Returns true whenever the backend URL is missing, even if a wizard was already open and none
     * was launched, so callers know not to load. Returns false only when a URL is configured.
     */
    private fun showSetupWizardIfNeeded(): Boolean {
        if (!BackendUrlSettings.isMissing(this)) {
            return false
        }

        if (!isSetupWizardOpen) {
            isSetupWizardOpen = true
            val intent = Intent(this, SetupWizardActivity::class.java)
            startActivityForResult(intent, setupWizardRequestCode)
        }

        return true
    }

    private fun loadStartingUrl() {
        val startingUrl = BackendUrlSettings.get(this)
        Log.w(TAG, "loadStartingUrl $startingUrl")
        // A blank URL goes back to the wizard check instead of being passed to loadUrl.
        if (startingUrl.isBlank()) {
            showSetupWizardIfNeeded()
            return
        }
        webView.loadUrl(startingUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.w(TAG, "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        // The flag is cleared for every wizard result, including a cancelled one, so a later check
        // can open the wizard again.
        if (requestCode == setupWizardRequestCode) {
            isSetupWizardOpen = false
        }

        // A reload needs RESULT_OK and a reload_webview extra that is true. With null data the
        // comparison is null == true, which is false, and an absent extra defaults to false.
        if ((requestCode == settingsRequestCode || requestCode == setupWizardRequestCode) &&
            resultCode == RESULT_OK &&
            data?.getBooleanExtra("reload_webview", false) == true) {

            // loadUrl only starts the load, so history is cleared before it and again once the new
            // page has finished. This keeps the back callback from reaching pages of the previously
            // configured URL.
            webView.clearHistory()
            loadStartingUrl()
            // The flag is set after loadUrl, which only starts the load, so the new page's
            // onPageFinished sees it later on the main thread.
            webViewClient.clearHistoryOnPageFinished = true
        } else if (requestCode == setupWizardRequestCode && BackendUrlSettings.isMissing(this)) {
            // The flag was cleared above, so this call launches the wizard again when the wizard
            // closed without a reload while the URL is still missing.
            showSetupWizardIfNeeded()
        }
    }

    /**
     * Keeps the Context it was created with. Preferences come from it, and AlertDialog.Builder
     * uses it, so it must be the activity for the dialog to show.
     */
    class MyWebViewClient(private val context: Context) : WebViewClient() {

        /**
         * The approved fingerprints are stored under the approved_certs key of the default shared
         * preferences.
         */
        private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        /** Set when the start URL is loaded anew; the next finished page clears the history before it. */
        var clearHistoryOnPageFinished = false

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            if (clearHistoryOnPageFinished) {
                // The flag is reset before clearing, so only the first finished page after a
                // reload clears history and later navigations keep theirs.
                clearHistoryOnPageFinished = false
                view.clearHistory()
            }
        }

        // Override method to handle SSL errors
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError) {
            // An empty string comes back when no certificate encoding can be read.
            val fingerprint = getFingerprint(error.certificate)

            Log.w(TAG, "SSL error received: ${error.primaryError}, fingerprint: $fingerprint")

            // SharedPreferences forbids changing the set returned here, which is why the Trust
            // handler copies it before adding a fingerprint.
            val approved = prefs.getStringSet("approved_certs", emptySet<String>())

            // Check if fingerprint is already approved
            if (fingerprint.isNotEmpty() && approved?.contains(fingerprint) == true) {
                // An approved fingerprint proceeds without a prompt. For example, the first visit
                // shows the dialog, Trust stores the 64-character fingerprint, and later errors
                // for the same certificate take this path.
                handler?.proceed()
                return
            }

            // Because the dialog cannot be cancelled, back presses and outside taps cannot close
            // it, so the handler is always answered with either proceed or cancel.
            AlertDialog.Builder(context)
                .setTitle("Certificate Warning")
                .setMessage("The server at\n${error.url}\npresented an untrusted certificate.\n\nFingerprint: $fingerprint\n\nDo you want to trust this certificate?")
                .setPositiveButton("Trust") { _, _ ->
                    val updated = approved?.toMutableSet() ?: mutableSetOf<String>()
                    // The fingerprint is added to a copy of the stored set, so the previous
                    // approvals are kept.
                    updated.add(fingerprint)
                    // The edit extension applies the change asynchronously by default, and proceed
                    // follows immediately without waiting for the write.
                    prefs.edit { putStringSet("approved_certs", updated) }
                    handler?.proceed()
                }
                .setNegativeButton("Cancel") { _, _ ->
                    handler?.cancel()
                }
                .setCancelable(false)
                .create()
                .show()
        }

        // Derives a fingerprint from the SHA-256 hash of the certificate's DER encoding
        private fun getFingerprint(sslCertificate: SslCertificate): String {
            // From API 29 the X509Certificate's DER encoding is used. On older devices, or when
            // that yields null, the byte array that SslCertificate.saveState stores under
            // x509-certificate is used instead.
            val der = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) sslCertificate.x509Certificate?.encoded else null)
                ?: SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate")
            if (der == null || der.isEmpty()) {
                return ""
            }
            // Each byte is formatted as two lowercase hex digits, so the 32-byte SHA-256 digest
            // gives 64 characters. For example, byte 0x0a becomes 0a and byte -1 becomes ff.
            return MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
        }

        // Override method for errors
        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError
        ) {
            // The default handling runs first in every case; the branches below only add to it.
            super.onReceivedError(view, request, error)

            val code = error.errorCode
            // Only host lookup, connect and timeout failures of the main frame are handled here. A
            // failed sub-resource, like every other error, keeps the default WebView behaviour.
            if (request.isForMainFrame && (
                code == ERROR_HOST_LOOKUP ||
                code == ERROR_CONNECT     ||
                code == ERROR_TIMEOUT)) {
                // The URL is read again on each error, so a change made in settings is compared
                // without recreating the client.
                val startingUrl = BackendUrlSettings.get(context)
                // This is an exact string comparison, so any difference in form counts as a
                // mismatch. A failure on any other page reloads the start page. A failure on the
                // start page itself shows the error page, so it is never reloaded in a loop.
                if (request.url.toString() != startingUrl) {
                    Log.w(TAG,"url mismatch ${request.url} != $startingUrl, trying reload instead of error message")
                    // With a blank start URL nothing is loaded here, and the default error
                    // handling remains.
                    if (startingUrl.isNotBlank()) {
                        view.loadUrl(startingUrl)
                    }
                }
                else {
                    // The page embeds the failed request URL and the WebView's error description,
                    // and its logo is an inline data URI, so it renders without network access.
                    val html = """
                            <html>
                              <head>
                                <meta name="viewport" content="width=device-width, initial-scale=1.0" />
                                <meta charset="utf-8" />
                              </head>
                              <body style="margin:0; padding:0; background:#f4f7f8; color:#1f2937; font-family:-apple-system,BlinkMacSystemFont,Roboto,Arial,sans-serif;">
                                <div style="min-height:100vh; padding:24px; box-sizing:border-box; display:flex; flex-direction:column;">
                                  <div style="display:flex; align-items:center; justify-content:flex-start; margin-bottom:24px;">
                                    <img src="data:image/svg+xml;base64,PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPCEtLSBHZW5lcmF0b3I6IEFkb2JlIElsbHVzdHJhdG9yIDI2LjUuMSwgU1ZHIEV4cG9ydCBQbHVnLUluIC4gU1ZHIFZlcnNpb246IDYuMDAgQnVpbGQgMCkgIC0tPgo8c3ZnIHZlcnNpb249IjEuMSIgaWQ9IkViZW5lXzEiIHhtbG5zPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwL3N2ZyIgeG1sbnM6eGxpbms9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkveGxpbmsiIHg9IjBweCIgeT0iMHB4IgoJIHZpZXdCb3g9IjAgMCAzMDkuNCA1NC4yIiBzdHlsZT0iZW5hYmxlLWJhY2tncm91bmQ6bmV3IDAgMCAzMDkuNCA1NC4yOyIgeG1sOnNwYWNlPSJwcmVzZXJ2ZSI+CjxzdHlsZSB0eXBlPSJ0ZXh0L2NzcyI+Cgkuc3Qwe2ZpbGw6IzBENEI1ODt9Cgkuc3Qxe2ZpbGw6IzAwNEI1Nzt9Cgkuc3Qye2ZpbGw6IzI3QTM5Qzt9Cgkuc3Qze2ZpbGw6bm9uZTt9Cjwvc3R5bGU+CjxnPgoJPGc+CgkJPHBvbHlnb24gY2xhc3M9InN0MCIgcG9pbnRzPSIyMDEuMSwxMy41IDE5OC4xLDEzLjUgMTk4LjEsNDAuNyAyMTMsNDAuNyAyMTMsMzggMjAxLjEsMzggCQkiLz4KCQk8cGF0aCBjbGFzcz0ic3QwIiBkPSJNMjMxLjYsMTMuNWgtM2wtMTIuMywyNy4zaDMuM2wzLjItNy4yaDE0LjdsMy4yLDcuMmgzLjNsLTEyLjItMjcuMUwyMzEuNiwxMy41eiBNMjM2LjIsMzAuOGgtMTIuM2w2LjEtMTMuOQoJCQlMMjM2LjIsMzAuOHoiLz4KCQk8cGF0aCBjbGFzcz0ic3QwIiBkPSJNMjY2LDI2LjRjMS4yLTAuNCwyLjItMS4xLDMtMmMwLjktMS4xLDEuNC0yLjUsMS40LTQuMWMwLTIuMi0wLjgtMy45LTIuNC01LjFjLTEuNi0xLjItMy43LTEuOC02LjQtMS44CgkJCWgtMTEuNXYyNy4zaDExLjZjMy4xLDAsNS41LTAuNyw3LjMtMmMxLjgtMS4zLDIuNy0zLjIsMi43LTUuNWMwLTEuOS0wLjYtMy41LTEuNy00LjdDMjY4LjksMjcuNSwyNjcuNiwyNi44LDI2NiwyNi40egoJCQkgTTI2NS44LDI0LjFjLTEsMC44LTIuNSwxLjItNC4zLDEuMmgtOC4zdi05LjFoOC4zYzEuOCwwLDMuMywwLjQsNC4zLDEuMmMxLDAuOCwxLjUsMS45LDEuNSwzLjMKCQkJQzI2Ny4zLDIyLjIsMjY2LjgsMjMuMywyNjUuOCwyNC4xeiBNMjY4LjUsMzNjMCwxLjYtMC42LDIuOC0xLjgsMy43Yy0xLjIsMC45LTMsMS4zLTUuMywxLjNoLTguM1YyOGg4LjNjMi4yLDAsNCwwLjQsNS4yLDEuMwoJCQlDMjY3LjksMzAuMiwyNjguNSwzMS40LDI2OC41LDMzeiIvPgoJCTxwYXRoIGNsYXNzPSJzdDAiIGQ9Ik0yOTYsMjkuNGMtMC44LTEtMS44LTEuOC0yLjktMi4zYy0xLjEtMC41LTIuNi0xLjEtNC40LTEuNmMtMS41LTAuNS0yLjgtMC45LTMuNy0xLjMKCQkJYy0wLjktMC40LTEuNi0wLjktMi4yLTEuNmMtMC42LTAuNy0wLjktMS41LTAuOS0yLjZjMC0xLjIsMC41LTIuMSwxLjYtMi44YzEuMS0wLjcsMi41LTEuMSw0LjMtMS4xYzEuMSwwLDIuNCwwLjIsMy42LDAuNgoJCQljMS4zLDAuNCwyLjUsMC45LDMuNiwxLjZsMC4yLDAuMWwxLjMtMi42bC0wLjEtMC4xYy0xLjEtMC43LTIuNS0xLjMtNC0xLjhjLTEuNS0wLjQtMy0wLjctNC41LTAuN2MtMS44LDAtMy41LDAuMy00LjksMC44CgkJCWMtMS40LDAuNi0yLjUsMS40LTMuMywyLjRjLTAuOCwxLjEtMS4yLDIuMy0xLjIsMy43YzAsMS42LDAuNCwzLDEuMiw0YzAuOCwxLDEuOCwxLjgsMi45LDIuM2MxLjEsMC41LDIuNiwxLDQuNCwxLjYKCQkJYzEuNiwwLjUsMi45LDEsMy44LDEuM2MwLjksMC40LDEuNiwwLjksMi4yLDEuNmMwLjYsMC43LDAuOSwxLjYsMC45LDIuNmMwLDEuNC0wLjYsMi40LTEuNywzLjJjLTEuMiwwLjgtMi44LDEuMi00LjgsMS4yCgkJCWMtMS41LDAtMy4xLTAuMy00LjYtMWMtMS42LTAuNy0yLjktMS42LTQuMS0yLjdsLTAuMi0wLjJsLTEuNCwyLjVsMC4xLDAuMWMxLjMsMS4yLDIuOSwyLjMsNC43LDNjMS44LDAuNywzLjcsMS4xLDUuNiwxLjEKCQkJYzEuOSwwLDMuNi0wLjMsNS4xLTAuOWMxLjUtMC42LDIuNy0xLjUsMy41LTIuNmMwLjgtMS4xLDEuMi0yLjUsMS4yLTMuOUMyOTcuMywzMS44LDI5Ni44LDMwLjQsMjk2LDI5LjR6Ii8+Cgk8L2c+Cgk8Zz4KCQk8Zz4KCQkJPHBhdGggY2xhc3M9InN0MCIgZD0iTTg0LjUsMTMuNWg1Ljh2MjcuM2gtNS42TDcxLjYsMjMuMnYxNy41aC01LjlWMTMuNWg1LjZsMTMuMywxNy42VjEzLjV6Ii8+CgkJCTxwYXRoIGNsYXNzPSJzdDAiIGQ9Ik05OS4yLDEzLjVoMjAuOHY1LjFoLTE0LjZ2NS45aDEzLjF2NS4xaC0xMy4xdjZoMTUuMXY1LjFIOTkuMlYxMy41eiIvPgoJCTwvZz4KCTwvZz4KCTxnPgoJCTxwYXRoIGNsYXNzPSJzdDAiIGQ9Ik0xNjguMywxMy41aDIyLjh2NS4yaC04LjN2MjIuMWgtNi4yVjE4LjdoLTguM1YxMy41eiIvPgoJPC9nPgoJPHBvbHlnb24gY2xhc3M9InN0MCIgcG9pbnRzPSIxNDAuOSwyNy4xIDEzMS44LDQwLjcgMTI0LjYsNDAuNyAxMzMuNywyNy4xIDEyNC42LDEzLjUgMTMxLjgsMTMuNSAJIi8+Cgk8Zz4KCQk8Zz4KCQkJPHBvbHlnb24gY2xhc3M9InN0MCIgcG9pbnRzPSIxNS4yLDEzLjUgMTIuMiwxMy41IDEyLjIsNDAuNyAyNy4xLDQwLjcgMjcuMSwzOCAxNS4yLDM4IAkJCSIvPgoJCQk8cGF0aCBjbGFzcz0ic3QwIiBkPSJNNTMuMiwxMy40djE2LjJjMCwyLjctMC43LDQuOC0yLjIsNi4zYy0xLjQsMS41LTMuNSwyLjItNi4xLDIuMmMtMi42LDAtNC43LTAuOC02LjEtMi4zCgkJCQljLTEuNS0xLjUtMi4yLTMuNi0yLjItNi4zVjEzLjRoLTN2MTYuMmMwLDMuNSwxLDYuMywzLDguM2MyLDIsNC44LDMsOC4zLDNjMy41LDAsNi4zLTEsOC4zLTNjMi0yLDMtNC44LDMtOC4zVjEzLjRINTMuMnoiLz4KCQk8L2c+Cgk8L2c+Cgk8Zz4KCQk8cG9seWdvbiBjbGFzcz0ic3QxIiBwb2ludHM9IjE1Ny4yLDI0LjQgMTY0LjUsMTMuNSAxNTcuMywxMy41IDE1My42LDE5IAkJIi8+CgkJPHBvbHlnb24gY2xhc3M9InN0MSIgcG9pbnRzPSIxNTcuMiwyOS45IDE1My42LDM1LjMgMTU3LjMsNDAuNyAxNjQuNSw0MC43IAkJIi8+Cgk8L2c+Cgk8Zz4KCQk8cG9seWdvbiBjbGFzcz0ic3QyIiBwb2ludHM9IjE1NS40LDI3LjEgMTQ2LjMsNDAuNyAxMzksNDAuNyAxNDguMiwyNy4xIDEzOSwxMy41IDE0Ni4zLDEzLjUgCQkiLz4KCTwvZz4KPC9nPgo8cmVjdCBjbGFzcz0ic3QzIiB3aWR0aD0iMzA5LjQiIGhlaWdodD0iNTQuMiIvPgo8L3N2Zz4K" alt="Company logo" style="display:block; height:32px; width:auto; max-width:220px;" />
                                  </div>
                        
                                  <div style="flex:1; display:flex; align-items:center; justify-content:center;">
                                    <div style="width:100%; max-width:620px; background:#ffffff; border:1px solid rgba(15,70,81,0.12); border-radius:20px; padding:0; box-sizing:border-box; box-shadow:0 12px 30px rgba(15,70,81,0.08); overflow:hidden;">
                                      <div style="height:8px; background:linear-gradient(90deg,#0f4651 0%,#2c8e9c 100%);"></div>
                                      <div style="padding:28px;">
                                        <div style="display:flex; align-items:center; gap:14px; margin-bottom:20px;">
                                          <div style="width:44px; height:44px; border-radius:12px; background:rgba(44,142,156,0.12); color:#0f4651; display:flex; align-items:center; justify-content:center; font-size:22px; font-weight:700; flex:0 0 auto;">
                                            !
                                          </div>
                                          <div>
                                            <h2 style="margin:0; font-size:26px; line-height:1.2; color:#0f4651;">
                                              PowerRanger Backend Currently Unavailable
                                            </h2>
                                            <div style="margin-top:4px; font-size:14px; color:#5b6875;">
                                              The configured server could not be reached.
                                            </div>
                                          </div>
                                        </div>
                        
                                        <div style="margin:0 0 18px 0; padding:16px 18px; background:#f9fbfb; border:1px solid rgba(15,70,81,0.10); border-radius:14px;">
                                          <div style="font-size:12px; font-weight:700; letter-spacing:0.08em; text-transform:uppercase; color:#2c8e9c; margin-bottom:10px;">
                                            Connection details
                                          </div>
                                          <div style="font-size:14px; line-height:1.7; color:#334155; word-break:break-word;">
                                            <strong style="color:#0f4651;">URL:</strong> ${request.url}<br/>
                                            <strong style="color:#0f4651;">Error:</strong> ${error.description}
                                          </div>
                                        </div>
                        
                                        <p style="margin:0 0 16px 0; font-size:15px; line-height:1.7; color:#475569;">
                                          Please verify the backend configuration in the app settings.
                                        </p>
                        
                                        <div style="padding:16px 18px; background:rgba(44,142,156,0.06); border:1px solid rgba(44,142,156,0.12); border-radius:14px;">
                                          <div style="font-size:13px; font-weight:700; color:#0f4651; margin-bottom:10px;">
                                            Recommended checks
                                          </div>
                                          <div style="font-size:14px; line-height:1.8; color:#475569;">
                                            • Backend URL in app settings<br/>
                                            • Your current network connectivity<br/>
                                            • Possibly required VPN connection to your instance
                                          </div>
                                        </div>
                                      </div>
                                    </div>
                                  </div>
                                </div>
                              </body>
                            </html>
                        """.trimIndent()

                    // Loads the generated page into the view that failed, as UTF-8 HTML with no
                    // history URL.
                    view.loadDataWithBaseURL("", html, "text/html", "UTF-8", null)
                }
            }
        }

        // Override URL loading if needed
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Log.w(TAG, "shouldOverrideUrlLoading")
            // Returning false lets the WebView load every navigation itself, so links open in this
            // view rather than in another app.
            return false
        }
    }
}

/*
 * Tests the setup wizard from MainActivity's first start without a URL. A valid entry is
 * normalized, saved and loaded once the result returns to MainActivity. Invalid entries keep the
 * wizard open with an error on the field. A wizard closed without a URL is started again. The last
 * test checks BackendUrlSettings.normalize directly.
 */
package de.dravinix.powerranger

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupWizardActivityTest {

    /**
     * Types into the field and presses continue, the same path a user takes.
     */
    private fun SetupWizardActivity.enter(text: String) {
        findViewById<EditText>(R.id.url_input).setText(text)
        findViewById<Button>(R.id.continue_button).performClick()
    }

    @Test
    fun firstStartSavesTheEnteredUrlAndLoadsIt() {
        val main = launchMain(null)
        val wizard = main.openStarted(SetupWizardActivity::class.java)

        wizard.enter("http://127.0.0.1:8080")
        assertTrue(wizard.isFinishing)
        assertEquals("http://127.0.0.1:8080/", BackendUrlSettings.get(wizard))

        main.receiveResultOf(wizard)
        assertEquals("http://127.0.0.1:8080/", main.webView().lastLoadedUrl)
    }

    @Test
    fun invalidEntriesAreRefusedAndTheWizardStaysOpen() {
        val wizard = launchMain(null).openStarted(SetupWizardActivity::class.java)

        // Both an empty entry and a non-http scheme must be refused.
        for (text in listOf("", "ftp://host")) {
            wizard.enter(text)
            assertFalse(wizard.isFinishing)
            assertEquals(wizard.getString(R.string.url_invalid), wizard.findViewById<EditText>(R.id.url_input).error)
            assertTrue(BackendUrlSettings.isMissing(wizard))
        }
    }

    @Test
    fun cancelledWizardIsStartedAgainWhileTheUrlIsMissing() {
        val main = launchMain(null)
        val wizard = main.openStarted(SetupWizardActivity::class.java)

        // Finishing without setResult returns a cancelled result with no URL saved.
        wizard.finish()
        main.receiveResultOf(wizard)
        main.openStarted(SetupWizardActivity::class.java)
        assertNull(main.webView().lastLoadedUrl)
    }

    @Test
    fun normalizeRules() {
        // Blank input gives null unless allowBlank is set, in which case it gives "". Input
        // without a scheme gives null. Surrounding spaces are trimmed and a slash is appended, and
        // an already normalized URL stays unchanged.
        assertNull(BackendUrlSettings.normalize("  "))
        assertEquals("", BackendUrlSettings.normalize("  ", allowBlank = true))
        assertNull(BackendUrlSettings.normalize("backend.test"))
        assertEquals("https://backend.test/", BackendUrlSettings.normalize(" https://backend.test "))
        assertEquals("https://backend.test/", BackendUrlSettings.normalize("https://backend.test/"))
    }
}

/*
 * Tests the settings screen reached the way a user reaches it: a click on MainActivity's settings
 * button, then a new value passed through the URL preference's change listener, then the
 * activity's result handed back to MainActivity. The tests check that a valid value is normalized,
 * stored and loaded with cleared history, that an invalid one is refused with a toast, and that a
 * blank one clears the URL so that MainActivity opens the wizard.
 */
package de.dravinix.powerranger

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val oldUrl = "https://backend.test/"

    /** Opens the settings from MainActivity's button and enters [value] as the new backend URL. */
    private fun MainActivity.changeUrlInSettings(value: String): SettingsActivity {
        findViewById<FloatingActionButton>(R.id.fab_settings).performClick()
        // The click starts SettingsActivity for a result, which openStarted checks and then
        // builds.
        val settings = openStarted(SettingsActivity::class.java)
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val preference = fragment.findPreference<EditTextPreference>(BackendUrlSettings.KEY)!!
        // The summary shows the stored URL, which proves the screen reads the current value before
        // it is changed.
        assertEquals(oldUrl, preference.summary)
        // The preference's dialog stores the text only when the listener accepts it.
        if (preference.callChangeListener(value)) preference.text = value
        return settings
    }

    @Test
    fun changedUrlIsNormalizedStoredAndLoaded() {
        val main = launchMain(oldUrl)
        val settings = main.changeUrlInSettings("https://example.test/app")

        // The listener returns false, but it still stores the normalized form, with the trailing
        // slash added.
        assertEquals("https://example.test/app/", BackendUrlSettings.get(main))
        // The result carries "reload_webview", so MainActivity loads the new URL and clears its
        // history.
        main.receiveResultOf(settings)
        assertEquals("https://example.test/app/", main.webView().lastLoadedUrl)
        assertTrue(main.webView().wasClearHistoryCalled())
    }

    @Test
    fun invalidUrlIsRefusedAndTheOldOneStays() {
        val main = launchMain(oldUrl)
        main.changeUrlInSettings("not a url")

        // A refused value leaves the stored URL as it was.
        assertEquals(oldUrl, BackendUrlSettings.get(main))
        assertEquals(main.getString(R.string.url_invalid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankUrlLeadsMainActivityToTheWizard() {
        val main = launchMain(oldUrl)
        val settings = main.changeUrlInSettings(" ")

        // A blank entry is stored as empty, which counts as missing.
        assertTrue(BackendUrlSettings.isMissing(main))
        main.receiveResultOf(settings)
        // On that result MainActivity sees no URL and starts the wizard.
        main.openStarted(SetupWizardActivity::class.java)
    }
}

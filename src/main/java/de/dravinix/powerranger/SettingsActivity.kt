package de.dravinix.powerranger

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

/**
 * Shows R.xml.preferences, where the backend URL can be changed after the first start.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)

            findPreference<EditTextPreference>(BackendUrlSettings.KEY)?.setOnPreferenceChangeListener { preference, newValue ->
                // A blank value clears the URL, and MainActivity then opens the setup wizard.
                val url = BackendUrlSettings.normalize(newValue as String, allowBlank = true)
                if (url == null) {
                    Toast.makeText(requireContext(), R.string.url_invalid, Toast.LENGTH_SHORT).show()
                } else {
                    // The normalized value is stored here in place of the raw text, so the listener
                    // returns false either way.
                    (preference as EditTextPreference).text = url
                    requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("reload_webview", true))
                }
                false
            }
        }
    }
}

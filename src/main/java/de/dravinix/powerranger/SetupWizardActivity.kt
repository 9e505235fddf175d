package de.dravinix.powerranger

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * Asks for the backend URL on the first start, or whenever it was cleared, and hands
 * "reload_webview" back to MainActivity once a valid URL is saved.
 */
class SetupWizardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_wizard)

        val urlInput = findViewById<EditText>(R.id.url_input)
        findViewById<Button>(R.id.continue_button).setOnClickListener {
            val url = BackendUrlSettings.normalize(urlInput.text.toString())
            // An invalid entry keeps the wizard open and saves nothing.
            if (url == null) {
                urlInput.error = getString(R.string.url_invalid)
                return@setOnClickListener
            }
            BackendUrlSettings.save(this, url)
            setResult(RESULT_OK, Intent().putExtra("reload_webview", true))
            finish()
        }
    }
}

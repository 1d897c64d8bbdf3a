package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.ThemeManager

/**
 * Theme and language. A new language is saved and the screen recreated in it; the other screens
 * read it when they are next created.
 */
class SettingsActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    private val themes = listOf(ThemeManager.THEME_SYSTEM, ThemeManager.THEME_LIGHT, ThemeManager.THEME_DARK)
    private val languages = listOf(LanguageManager.LANGUAGE_RU, LanguageManager.LANGUAGE_EN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.settings_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupSpinner(
            findViewById(R.id.theme_spinner),
            listOf(R.string.theme_system, R.string.theme_light, R.string.theme_dark),
            themes.indexOf(ThemeManager.getSavedTheme(this))
        ) { position -> ThemeManager.saveTheme(this, themes[position]) }

        setupSpinner(
            findViewById(R.id.language_spinner),
            listOf(R.string.language_russian, R.string.language_english),
            languages.indexOf(LanguageManager.getSavedLanguage(this))
        ) { position ->
            LanguageManager.saveLanguage(this, languages[position])
            Toast.makeText(this, getString(R.string.language_changed), Toast.LENGTH_SHORT).show()
            recreate()
        }
    }

    private fun setupSpinner(spinner: Spinner, labels: List<Int>, selected: Int, onChange: (Int) -> Unit) {
        val adapter = ArrayAdapter(this, R.layout.spinner_item_selected, labels.map { getString(it) })
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
        spinner.adapter = adapter
        spinner.setSelection(selected.coerceAtLeast(0), false)
        // The current choice moves with each pick: a pick that doesn't recreate the screen must not leave it stale
        var current = selected
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != current) {
                    current = position
                    onChange(position)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}

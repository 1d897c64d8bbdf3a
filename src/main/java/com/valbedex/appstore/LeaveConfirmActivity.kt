package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valbedex.appstore.util.LanguageManager

/**
 * Asks before a link leaves the app; Go opens it outside, Cancel stays.
 */
class LeaveConfirmActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            val intent = Intent(context, LeaveConfirmActivity::class.java).putExtra(EXTRA_URL, url)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_confirm)
        val url = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }
        findViewById<TextView>(R.id.leave_url).text = url
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_go).setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.toast_open_failed), Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}

/*
 * Shows a single image full screen from a URL passed in through start(), loads it with Glide, and
 * closes when the close button is tapped.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class ImageActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_IMAGE_URL = "extra_image_url"

        /**
         * The extra key is private, so callers outside this class launch the screen through start,
         * which puts the URL into the intent.
         */
        fun start(context: Context, imageUrl: String) {
            val intent = Intent(context, ImageActivity::class.java).apply {
                putExtra(EXTRA_IMAGE_URL, imageUrl)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        // A missing or blank URL closes the screen before the layout is wired or anything is
        // loaded.
        if (imageUrl.isNullOrBlank()) {
            finish()
            return
        }

        val imageView = findViewById<ImageView>(R.id.full_image)
        val btnClose = findViewById<ImageButton>(R.id.btn_close)

        Glide.with(this).load(imageUrl).into(imageView)

        btnClose.setOnClickListener { finish() }
        
        // Перехватываем нажатия по фону, экран при этом не закрывается
        findViewById<View>(android.R.id.content).setOnClickListener { }
    }
}

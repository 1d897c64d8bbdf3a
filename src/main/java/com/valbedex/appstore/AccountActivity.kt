package com.valbedex.appstore

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.valbedex.appstore.databinding.ActivityAccountBinding
import com.valbedex.appstore.fragments.PasswordTabFragment
import com.valbedex.appstore.fragments.ProfileTabFragment
import com.valbedex.appstore.fragments.SettingsTabFragment
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.ThemeManager
import com.valbedex.appstore.util.UserSession

/**
 * The signed-in user's account: profile, password and settings tabs.
 */
class AccountActivity : AppCompatActivity() {

    private val tabTitles = listOf(R.string.tab_profile, R.string.tab_password, R.string.tab_settings)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applySavedTheme(this)
        if (!UserSession.isLoggedIn(this)) {
            finish()
            return
        }
        val binding = ActivityAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.profile_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabTitles.size

            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> ProfileTabFragment()
                1 -> PasswordTabFragment()
                else -> SettingsTabFragment()
            }
        }
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = getString(tabTitles[position])
        }.attach()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}

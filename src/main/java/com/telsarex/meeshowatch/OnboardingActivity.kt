/*
 * Builds a setup screen in code: a toolbar above a scrolling list of three numbered steps, two of
 * which have buttons that open system prompts, and a final button that records ONBOARDED and
 * closes the screen. The local step helper adds each text and its optional button to the same
 * list, so the steps appear in the order they are called. The root view is padded by the system
 * bar insets, which keeps the toolbar and list clear of the status and navigation bars.
 */
package com.telsarex.meeshowatch

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/** Guided setup: the three things the alerts need, then back to the panel. */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Registered as a field because a result launcher must be registered before the activity
     * starts; the result is ignored, so a refusal changes nothing on this screen.
     */
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val barBg = ContextCompat.getColor(this, R.color.bar_bg)
        // The theme overlay styles the toolbar, and the background and title colour are then set
        // directly.
        val bar = MaterialToolbar(ContextThemeWrapper(this, R.style.ThemeOverlay_MeeshoWatch_Bar)).apply {
            title = "Setup"
            setBackgroundColor(barBg)
            setTitleTextColor(Color.WHITE)
        }
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }
        // Each call appends a text and, if a label is given, a button that runs onClick.
        fun step(t: String, button: String? = null, onClick: () -> Unit = {}) {
            list.addView(TextView(this).apply {
                text = t; textSize = 15f
                setTextColor(MaterialColors.getColor(list, com.google.android.material.R.attr.colorOnSurface))
                setPadding(0, dp(16), 0, dp(4))
            })
            if (button != null) list.addView(MaterialButton(this).apply { text = button; setOnClickListener { onClick() } })
        }
        step("1. Allow notifications — every order alert and reminder needs them.", "Allow notifications") {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so on older
            // versions this button does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        step("2. Allow background checks, so Android lets the app check your orders every 15 minutes.",
            "Allow background checks") {
            // Asks the system to exempt the app from battery optimisation; if no activity handles
            // that request, it falls back to the app's details screen in settings.
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
        }
        // This step has no button, since the login happens in the main part of the app.
        step("3. Log in to Meesho in the app and open the Orders tab once, so your seller account is linked.")
        list.addView(MaterialButton(this).apply {
            text = "Done — open the panel"
            setOnClickListener {
                // Only this button sets ONBOARDED; leaving the screen with Back does not.
                Prefs.sp(this@OnboardingActivity).edit().putBoolean(Prefs.ONBOARDED, true).apply()
                finish()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(24) })

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(barBg)
            addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(ScrollView(this@OnboardingActivity).apply {
                setBackgroundColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface))
                addView(list)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        // Pads the root by the system bar insets and returns them unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }
    }
}

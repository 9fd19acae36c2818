/*
 * Shared fixtures and view helpers for the Robolectric tests. launch() brings MainActivity to the
 * state after guided setup, with the licence host unroutable. toolbar and web locate views by
 * their position in the layout, and menu, choose, tap and dialog act on the toolbar popup menu and
 * the latest dialog. The helpers return as soon as the main looper is idle.
 */
package com.telsarex.meeshowatch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.appbar.MaterialToolbar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.UpdateServer

/**
 * These are getters, so every use reaches the application of the test that is currently running.
 */
val ctx get() = RuntimeEnvironment.getApplication()
val sp get() = Prefs.sp(ctx)
/**
 * Robolectric's main looper is paused, so posted work, pref listeners and click results run only
 * when this is called.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Every order gets the name "Item <id>" and quantity 1. Views are found by that text, for example
 * "Item R2".
 */
fun order(id: String, courier: String = "", label: Boolean? = null, dispatch: String = "", picked: Boolean = false) =
    Order(id, "Item $id", 1, dispatch, false, courier, "", label, picked)

/** MainActivity after the guided setup, with the notification permission given and no server reachable. */
fun launch(intent: Intent? = null): MainActivity {
    // With no route, the licence host cannot be reached.
    UpdateServer.route("licence-server.example", null)
    // FileProvider keeps its roots in a static cache; each test has its own data folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The granted permission, the onboarded and asked_battery flags and a fresh last_update_check
    // keep the setup screen, the permission request, the battery prompt and the automatic update
    // check from firing.
    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    sp.edit().putBoolean("onboarded", true).putBoolean("asked_battery", true)
        .putLong("last_update_check", System.currentTimeMillis()).apply()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

/**
 * The toolbar is child 0 and the WebView child 2 of the layout's root. These casts break if the
 * layout order changes.
 */
private fun root(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
fun toolbar(a: Activity) = root(a).getChildAt(0) as MaterialToolbar
fun web(a: Activity) = root(a).getChildAt(2) as WebView

/** Opens the toolbar's popup menu and taps the item whose title starts with [title]. */
fun menu(a: Activity, title: String) {
    val bar = toolbar(a)
    // The first toolbar item opens the popup. A title that matches no row makes first() throw.
    bar.menu.performIdentifierAction(bar.menu.getItem(0).itemId, 0)
    val m = ShadowPopupMenu.getLatestPopupMenu().menu
    val item = (0 until m.size()).map { m.getItem(it) }.first { it.title!!.startsWith(title) }
    (item as com.android.internal.view.menu.MenuItemImpl).invoke()
    idle()
}

/**
 * The cast fails if the latest dialog is not an androidx AlertDialog.
 */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

/** Taps row [i] of the latest dialog's list. */
fun choose(i: Int) {
    val list = dialog().listView
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    idle()
}

/**
 * Searches depth-first from the receiver, and returns the first TextView whose text starts with t,
 * or null.
 */
fun View.withText(t: String): View? = when {
    this is TextView && text.startsWith(t) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(t) }
    else -> null
}

/**
 * Throws if no view shows the text.
 */
fun Activity.tap(t: String) { window.decorView.withText(t)!!.performClick(); idle() }

/**
 * Minimal request whose URL defaults to the supplier site's root, so request(true) counts as the
 * panel's own page.
 */
fun request(main: Boolean, url: String = "https://supplier.meesho.com/") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val netError = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

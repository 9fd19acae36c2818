package com.telsarex.meeshowatch

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.UpdateServer

/**
 * The start: `mvn -q test -Dtest=Start`. Robolectric creates App and launches MainActivity as a
 * phone would, with the update server's stand-in on this machine; this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun main() {
        UpdateServer.route("downloads.example", UpdateServer.start())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val bar = toolbar(main)
        println("Title:    ${bar.title}")
        println("Subtitle: ${bar.subtitle}")
        shadowOf(main).nextStartedActivity?.let { println("Opened:   ${it.component?.shortClassName}") }
        Thread.sleep(1000); idle()   // the automatic update check, against the stand-in
        ShadowDialog.getLatestDialog()?.let { println("Dialog:   ${dialogTitle()}") }
        bar.menu.performIdentifierAction(bar.menu.getItem(0).itemId, 0)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        println("Menu:     " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
    }
}

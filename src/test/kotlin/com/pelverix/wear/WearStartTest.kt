/*
 * Starts the watch's MainActivity on a small round screen, checks the dictate button and the
 * Bereit state, and saves a snapshot. launchWear is shared with WatchLinkTest.
 */
package com.pelverix.wear

import android.content.pm.ActivityInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelverix.testing.printScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The watch app's start: `mvn test -Dtest=WearStartTest` prints its screen, writes target/wear.png.
 * Robolectric reads the phone's manifest, so the watch's MainActivity is registered as its own
 * manifest (src/wear/AndroidManifest.xml) declares it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-xhdpi")
class WearStartTest {
    /**
     * The rule is empty because launchWear starts the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun showsDictateButton() {
        launchWear().use {
            rule.onNodeWithText("🎤 Diktieren").assertExists()
            rule.onNodeWithText("Bereit").assertExists()
            rule.printScreen("wear")
        }
    }
}

fun launchWear(): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    // Registering the activity with the package manager before launch lets ActivityScenario
    // resolve it, using a device-default theme without an action bar.
    shadowOf(context.packageManager).addOrUpdateActivity(
        ActivityInfo().apply {
            name = MainActivity::class.java.name
            packageName = context.packageName
            theme = android.R.style.Theme_DeviceDefault_NoActionBar
        },
    )
    return ActivityScenario.launch(MainActivity::class.java)
}

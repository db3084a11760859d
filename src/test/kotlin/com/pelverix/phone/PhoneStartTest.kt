/*
 * Launches the phone app with a cleared token store and saves its first screen. When a
 * pairing.code system property is given, it pairs with that code and saves the home screen
 * instead.
 */
package com.pelverix.phone

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.pelverix.shared.auth.TokenStore
import com.pelverix.testing.pair
import com.pelverix.testing.phoneRule
import com.pelverix.testing.printScreen
import com.pelverix.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The phone app's start: `mvn test -Dtest=PhoneStartTest` prints its first screen and writes
 * target/phone.png. With -Dpairing.code=<code> it pairs first and shows the home screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneStartTest {
    private val unpaired = object : ExternalResource() {
        override fun before() = runBlocking { TokenStore(ApplicationProvider.getApplicationContext()).clear() }
    }
    private val rule = phoneRule()
    /**
     * RuleChain clears the tokens before the compose rule launches MainActivity, so the app never
     * starts with tokens from an earlier run.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(unpaired).around(rule)

    @Test fun start() {
        // With a code the test ends after saving the home screen. Heute appearing marks that the
        // home screen has loaded.
        System.getProperty("pairing.code")?.let { code ->
            rule.pair(code)
            rule.waitForText("Heute")
            rule.printScreen("phone")
            return
        }
        rule.onNodeWithText("Handy koppeln").assertExists()
        rule.onNodeWithText("Pairing-Code").assertExists()
        rule.onNodeWithText("Koppeln").assertExists()
        rule.printScreen("phone")
    }
}

package com.pelverix.phone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.pelverix.testing.printScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The phone app's start: `mvn test -Dtest=PhoneStartTest` prints its first screen, writes target/phone.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun unpairedShowsPairingScreen() {
        rule.onNodeWithText("Handy koppeln").assertExists()
        rule.onNodeWithText("Pairing-Code").assertExists()
        rule.onNodeWithText("Koppeln").assertExists()
        rule.printScreen("phone")
    }
}

/*
 * Dumps the current screen for the start tests. It collects every text from the unmerged semantics
 * tree, prints them under the given name and saves a PNG snapshot.
 */
package com.pelverix.testing

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import java.io.File

/** Prints the texts on screen and writes a PNG of it to target/<name>.png; returns the texts. */
fun ComposeTestRule.printScreen(name: String): List<String> {
    waitForIdle()
    // Walks the tree level by level, replacing each level by all its children and stopping at an
    // empty level. Both displayed and editable texts are taken, and empty ones are dropped.
    val texts = onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
            .flatten()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotEmpty() }
            .toList()
    }
    println("[$name] " + texts.joinToString(" | "))
    // FileOutputStream does not create folders, so target must already exist.
    File("target/$name.png").outputStream().use {
        onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    return texts
}

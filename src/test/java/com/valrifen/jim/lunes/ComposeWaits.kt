package com.valrifen.jim.lunes

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/** Whether a node with this text (or test tag) is in the tree now, for waitUntil. */
fun ComposeTestRule.onAllNodesWithTextExists(text: String) =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.onAllNodesWithTagExists(tag: String) =
    onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

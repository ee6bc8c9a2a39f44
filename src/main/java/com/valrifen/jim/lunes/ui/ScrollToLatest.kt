package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends while animating the list to the item at latestIndex.
 */
internal suspend fun scrollToLatest(list: LazyListState, latestIndex: Int) {
            list.animateScrollToItem(latestIndex)
        }

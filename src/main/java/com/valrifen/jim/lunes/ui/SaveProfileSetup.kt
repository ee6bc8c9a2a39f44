/*
 * Saves a profile built from the current account's display name.
 */
package com.valrifen.jim.lunes.ui

import com.valrifen.jim.lunes.data.LunesViewModel

private suspend fun saveProfileSetup(model: LunesViewModel) {
    // A missing account or display name yields an empty string.
    model.saveProfile(model.account?.displayName.orEmpty(), "")
}

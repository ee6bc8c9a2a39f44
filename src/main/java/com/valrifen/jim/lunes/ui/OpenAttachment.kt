package com.valrifen.jim.lunes.ui

import android.content.Context

import com.valrifen.jim.lunes.data.Attachment
import com.valrifen.jim.lunes.data.LunesViewModel

/**
 * Opens an attachment by passing the session-scoped path built from its id, plus its name and mime
 * type, to openPrivateFile.
 */
internal suspend fun openAttachment(context: Context, model: LunesViewModel, session: String, attachment: Attachment) =
    openPrivateFile(context, model, "api/sessions/$session/attachments/${attachment.id}", attachment.name, attachment.mime)

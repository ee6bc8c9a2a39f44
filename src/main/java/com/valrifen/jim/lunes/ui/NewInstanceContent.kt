package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valrifen.jim.lunes.data.Instance
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

// State accessors for the instances screen.
internal fun readName(name: MutableState<String>): String = name.value

internal fun writeName(name: MutableState<String>, s: String) {
    name.value = s
}

internal fun readEditing(editing: MutableState<Instance?>): Instance? = editing.value

internal fun writeEditing(editing: MutableState<Instance?>, instance: Instance?) {
    editing.value = instance
}

internal fun readRenamed(renamed: MutableState<String>): String = renamed.value

internal fun writeRenamed(renamed: MutableState<String>, s: String) {
    renamed.value = s
}

// Content of the card for creating a new cloud instance.
@Composable
internal fun ColumnScope.NewInstanceContent(
    model: LunesViewModel,
    name: MutableState<String>,
) {
    // Remembered so the field gets the same callback on every recomposition.
    LTextField(readName(name), remember { { it: String -> writeName(name, it) } }, copy("实例名称"))
    Separator()
    // The create action is built only when the row is clicked, so it sees the name typed by then;
    // the click handler is rebuilt only when model changes.
    SettingsRow(
        copy("创建云实例", "Create cloud instance"), "cloud",
        onClick = remember(model) { { model.perform(createCloudInstance(model, name)) } },
    )
}

private fun renameInstance(
    model: LunesViewModel,
    editing: MutableState<Instance?>,
    renamed: MutableState<String>,
) {
    // Throws if no instance is being edited, so call this only while editing holds one.
    val target = readEditing(editing)!!
    model.perform(renameInstanceAction(model, target, renamed, editing))
}

// Creates a cloud instance under the typed name, then clears the field.
private fun createCloudInstance(model: LunesViewModel, name: MutableState<String>): suspend () -> Unit = {
    model.createCloud(readName(name))
    writeName(name, "")
}

// Saves the edited instance's new name on the account service and closes the editor.
private fun renameInstanceAction(model: LunesViewModel, target: Instance, renamed: MutableState<String>, editing: MutableState<Instance?>): suspend () -> Unit = {
    model.operation("api/instances/${target.id}", json("name" to readRenamed(renamed).trim()), central = true)
    model.refreshAccount()
    writeEditing(editing, null)
}

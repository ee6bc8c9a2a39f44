package com.valrifen.jim.lunes.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.Instance
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

/**
 * Sign-in screen, shown while no account is signed in. A GitHub sign-in that still waits for an
 * account shows [GithubCompletion] instead.
 */
@Composable
fun AuthenticationScreen(model: LunesViewModel) {
    if (model.githubPending != null) {
        GithubCompletion(model)
        return
    }
    val context = LocalContext.current
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Signing in and registering both need both fields, and neither runs while another action
    // is loading.
    val ready = username.isNotBlank() && password.isNotEmpty() && !model.loading
    SetupColumn {
        Logo(56.dp)
        Heading(copy("欢迎使用 Lunes", "Welcome to Lunes"))
        Card {
            LTextField(username, { username = it }, copy("用户名", "Username"), modifier = Modifier.testTag("username"))
            Separator()
            LTextField(password, { password = it }, copy("密码", "Password"), secure = true, modifier = Modifier.testTag("password"))
        }
        ErrorLine(model)
        MainButton(copy("登录", "Sign in"), ready) { model.signIn(username, password, false) }
        TextButton({ model.signIn(username, password, true) }, enabled = ready) { Text(copy("注册新账号", "Register")) }
        // The Custom Tab opens the account service's GitHub page; its answer comes back through
        // the app's deep link.
        MainButton(copy("使用 GitHub 登录", "Sign in with GitHub"), !model.loading) { model.perform { launchGithubLogin(context, model) } }
    }
}

/**
 * Finishes a GitHub sign-in that has no account yet: creates one under a chosen username, or
 * binds the GitHub identity to an existing account with its username and password.
 */
@Composable
private fun GithubCompletion(model: LunesViewModel) {
    var binding by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Creating needs only the username; binding also needs the account's password.
    val ready = name.isNotBlank() && (!binding || password.isNotEmpty()) && !model.loading
    SetupColumn {
        Logo(56.dp)
        Heading(copy("完成 GitHub 登录", "Finish GitHub sign-in"))
        Text(
            if (binding) copy("输入已有账号的用户名和密码，绑定这个 GitHub 身份。", "Enter an existing account's username and password to link this GitHub identity.")
            else copy("为新账号选择一个用户名。", "Choose a username for the new account."),
            color = LocalColors.current.muted, fontSize = 14.sp
        )
        Card {
            LTextField(name, { name = it }, copy("用户名", "Username"), modifier = Modifier.testTag("username"))
            if (binding) {
                Separator()
                LTextField(password, { password = it }, copy("密码", "Password"), secure = true, modifier = Modifier.testTag("password"))
            }
        }
        ErrorLine(model)
        MainButton(if (binding) copy("绑定账号", "Bind account") else copy("创建账号", "Create account"), ready) { model.completeGithub(name.trim(), password, binding) }
        // Switching the mode drops a typed password, so creating never carries one.
        TextButton({ binding = !binding; password = "" }) { Text(if (binding) copy("改为创建新账号", "Create a new account instead") else copy("绑定已有账号", "Bind an existing account")) }
        TextButton({ model.githubPending = null }) { Text(copy("取消", "Cancel")) }
    }
}

/**
 * First-run setup after sign-in: the profile step, then the choice of an instance, which connects
 * to it and finishes setup. The pairing scanner takes the whole screen while open.
 */
@Composable
fun SetupScreen(model: LunesViewModel) {
    var profileDone by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    if (scanning) {
        PairingScanner(close = { scanning = false }) { raw ->
            scanning = false
            model.perform { completeQrSetup(raw, model) }
        }
    } else if (!profileDone) {
        ProfileStep(model) { profileDone = true }
    } else {
        InstanceStep(model, back = { profileDone = false }, scan = { scanning = true })
    }
}

/**
 * Display name and emoji avatar, saved to the account service before moving on.
 */
@Composable
private fun ProfileStep(model: LunesViewModel, done: () -> Unit) {
    // Keyed on the account's values, so a refresh that lands after sign-in seeds the fields again.
    var name by remember(model.account?.displayName) { mutableStateOf(model.account?.displayName.orEmpty()) }
    var emoji by remember(model.avatar) { mutableStateOf(model.avatar) }
    SetupColumn {
        Heading(copy("个人资料", "Your profile"))
        Text(copy("Lunes 会这样称呼你。", "This is how Lunes will address you."), color = LocalColors.current.muted, fontSize = 14.sp)
        Card {
            LTextField(name, { name = it }, copy("显示名称", "Display name"), modifier = Modifier.testTag("display-name"))
            Separator()
            LTextField(emoji, { emoji = it }, copy("头像表情", "Avatar emoji"), modifier = Modifier.testTag("emoji"))
        }
        ErrorLine(model)
        // The step moves on only after the save succeeds; a failure stays here as the error line.
        MainButton(copy("保存并继续", "Save and continue"), name.isNotBlank() && emoji.isNotBlank() && !model.loading) {
            model.perform { model.saveProfile(name.trim(), emoji.trim()); done() }
        }
    }
}

/**
 * The account's instances, pairing by QR code, a refresh and the creation of a cloud instance.
 * Every path ends by connecting to an instance and completing setup.
 */
@Composable
private fun InstanceStep(model: LunesViewModel, back: () -> Unit, scan: () -> Unit) {
    val colors = LocalColors.current
    var cloudName by remember { mutableStateOf("Lunes") }
    val cloudId = remember { mutableStateOf("") }
    val cloudState = remember { mutableStateOf("") }
    // Read here because copy is composable and the message is thrown inside the action.
    val missing = copy("新实例尚未出现，请稍后刷新", "The new instance is not listed yet; refresh in a moment")
    SetupColumn {
        TextButton(back, content = ComposableSingletonsAuthSetup.backLabel)
        Heading(copy("选择实例", "Choose an instance"))
        if (model.instances.isEmpty()) {
            Text(copy("这个账号还没有实例。", "This account has no instance yet."), color = colors.muted, fontSize = 14.sp)
        } else {
            Card {
                // Separators go only between rows.
                model.instances.forEachIndexed { index, instance ->
                    if (index > 0) Separator()
                    SettingsRow(
                        instance.name.ifBlank { instance.id },
                        if (instance.hosted) "cloud" else "server.rack",
                        if (instance.hosted) copy("云端", "Cloud") else copy("自托管", "Self-hosted"),
                        onClick = { model.perform { connectInstanceAndComplete(model, instance) } }
                    )
                }
            }
        }
        Card {
            SettingsRow(copy("扫描配对码", "Scan pairing code"), "qrcode", onClick = scan)
            Separator()
            SettingsRow(copy("刷新", "Refresh"), "arrow.clockwise", onClick = { model.perform { refreshAccountSetup(model) } })
        }
        Card {
            LTextField(cloudName, { cloudName = it }, copy("云实例名称", "Cloud instance name"), modifier = Modifier.testTag("cloud-name"))
        }
        if (cloudState.value.isNotEmpty()) {
            Text(copy("云实例状态：", "Cloud instance: ") + cloudState.value, color = colors.muted, fontSize = 14.sp)
        }
        ErrorLine(model)
        // createCloud refreshes the account, so the new instance is looked up in the fresh list.
        MainButton(copy("创建云实例", "Create cloud instance"), cloudName.isNotBlank() && !model.loading) {
            model.perform {
                createCloudInstance(model, cloudName, cloudId, cloudState)
                val created = model.instances.firstOrNull { it.id == cloudId.value } ?: error(missing)
                connectInstanceAndComplete(model, created)
            }
        }
    }
}

/**
 * Scrolling column shared by the sign-in and setup pages.
 */
@Composable
private fun SetupColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content
    )
}

/**
 * The model's error, if any. The root's error dialog waits for a finished setup, so these pages
 * show it themselves.
 */
@Composable
private fun ErrorLine(model: LunesViewModel) {
    model.error?.let { Text(it, Modifier.testTag("error"), color = LocalColors.current.danger, fontSize = 14.sp) }
}

private suspend fun launchGithubLogin(context: Context, model: LunesViewModel) {
    val tab = CustomTabsIntent.Builder().build()
    tab.launchUrl(context, Uri.parse(model.githubStart()))
}

private suspend fun completeQrSetup(raw: String, model: LunesViewModel) {
    require(raw.toByteArray().size <= 4_096) { "" }
    val payload = JSONObject(raw)
    require(payload.optString("kind") == "lunes.pair" && payload.optInt("version") == 1 && payload.optDouble("expires") > System.currentTimeMillis() / 1000.0) { "二维码已过期或无效" }
    val url = payload.getString("address").trimEnd(*charArrayOf())
    model.refreshAccount()
    val instance = model.instances.firstOrNull { it.publicUrl.trimEnd(*charArrayOf()) == url || it.lanUrl.trimEnd(*charArrayOf()) == url }
        ?: error("这台服务器尚未绑定当前账号，请先在服务端完成绑定")
    model.connect(instance, !instance.hosted && instance.lanUrl.trimEnd(*charArrayOf()) == url)
    model.completeSetup()
}

private suspend fun connectInstanceAndComplete(model: LunesViewModel, instance: Instance) {
    model.connect(instance)
    model.completeSetup()
}

private suspend fun createCloudInstance(
    model: LunesViewModel,
    name: String,
    cloudId: MutableState<String>,
    cloudState: MutableState<String>
) {
    cloudId.value = model.createCloud(name)
    cloudState.value = "queued"
}

private suspend fun refreshAccountSetup(model: LunesViewModel) {
    model.refreshAccount()
}

// The host's part of a run (not the app): starts the local replacements and MainActivity under Robolectric,
// plays the user's taps and typing, and reads back what the screen shows.
package host

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.normevan.MainActivity
import com.normevan.WireGuardTunnel
import com.wireguard.android.backend.GoBackend
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

class AppDriver(private val rule: ComposeTestRule) {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    // A launch carrying data is the browser returning to the app.
    fun launch(data: Uri? = null): AppDriver = start(data).settle()

    // The first frame, before startup work has landed.
    fun start(data: Uri? = null): AppDriver {
        // Each launch is a fresh process: the app's per-process tunnel singleton starts empty.
        WireGuardTunnel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FakeAndroidKeyStore.install()
        LocalApi.start()
        installApps()
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, data)).setup()
        return this
    }

    // The user closes the app and opens it again; its data (saved sign-in, preferences, device key) stays.
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        return launch()
    }

    // The device's network changes and the tunnel drops; the app hears of it after its 600 ms debounce.
    fun drop(): AppDriver {
        GoBackend.current?.drop()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        return settle()
    }

    // host.apps: launcher apps installed on the device (-Dhost.apps=Maps,Notes).
    private fun installApps() {
        val application = RuntimeEnvironment.getApplication()
        val pm = application.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("host.apps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEachIndexed { i, label ->
            val pkg = "com.example." + label.lowercase().filter(Char::isLetterOrDigit)
            if (runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess) return@forEachIndexed
            // Robolectric gives this app a random uid, so each installed app takes one above it, never the same.
            val app = ApplicationInfo().apply { packageName = pkg; uid = application.applicationInfo.uid + 1 + i; nonLocalizedLabel = label }
            shadowOf(pm).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            shadowOf(pm).addResolveInfoForIntent(launcher, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app } })
        }
    }

    // Waits until the app's background work has landed and the screen stops changing.
    fun settle(timeoutMs: Long = 30_000): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        var last = ""
        var same = 0
        while (same < 5 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
            val now = screen()
            same = if (now == last && !appWorking()) same + 1 else 0
            last = now
            Thread.sleep(100)
        }
        return this
    }

    // True while a coroutine worker runs the app's code (a network call, a key or tunnel step).
    private fun appWorking() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher-worker") && stack.any { it.className.startsWith("com.normevan") }
    }

    // A switch, check box or radio button shows its state ([on] / [off]) beside its label.
    fun screen(): String = rule.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n---\n") { root ->
        val lines = buildList { collect(root, this) }.toMutableList()
        lines.forEachIndexed { i, (node, text) ->
            if (text.isNotEmpty()) return@forEachIndexed
            val row = lines.indexOfFirst { it.second.isNotEmpty() && sameRow(node, it.first) }
            if (row < 0) lines[i] = node to state(node)!! else lines[row] = lines[row].first to "${lines[row].second} ${state(node)}"
        }
        lines.map { it.second }.filter(String::isNotEmpty).joinToString("\n")
    }

    private fun collect(node: SemanticsNode, out: MutableList<Pair<SemanticsNode, String>>) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (texts.isNotEmpty()) out += node to listOfNotNull(texts.joinToString(" | "), state(node)).joinToString(" ")
        else if (state(node) != null) out += node to ""
        node.children.forEach { collect(it, out) }
    }

    private fun state(node: SemanticsNode): String? {
        val on = node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { it == ToggleableState.On }
            ?: node.config.getOrNull(SemanticsProperties.Selected)?.takeIf { node.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }
        return on?.let { if (it) "[on]" else "[off]" }
    }

    // Positions, not bounds: a node scrolled out of view has clipped bounds.
    private fun sameRow(toggle: SemanticsNode, label: SemanticsNode) =
        label.positionInRoot.y + label.size.height / 2 in toggle.positionInRoot.y..toggle.positionInRoot.y + toggle.size.height

    // "Label#N" taps the Nth control carrying Label, counted in the order the screen is printed. A label with no
    // click action of its own taps the switch or check box in its row.
    fun tap(label: String): AppDriver {
        val n = label.substringAfterLast('#').toIntOrNull()
        val name = if (n == null) label else label.substringBeforeLast('#')
        val controls = rule.onAllNodes((hasText(name) or hasContentDescription(name)) and hasClickAction())
        val node = if (n == null && controls.fetchSemanticsNodes().isEmpty()) rowToggle(name) else controls[(n ?: 1) - 1]
        runCatching { node.performScrollTo() }
        node.performClick()
        return settle()
    }

    private fun rowToggle(label: String): SemanticsNodeInteraction {
        val text = rule.onAllNodes(hasText(label))[0].fetchSemanticsNode()
        val row = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { sameRow(it, text) }
        check(row >= 0) { "Nothing to tap for '$label'" }
        return rule.onAllNodes(isToggleable())[row]
    }

    fun type(field: String, value: String): AppDriver {
        rule.onAllNodes(hasText(field) and hasSetTextAction())[0].performTextReplacement(value)
        return settle()
    }

    fun has(text: String): Boolean = rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

    // Android's VPN consent screen, answered by the user.
    fun answerVpnConsent(allow: Boolean): AppDriver {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        // Android remembers the approval, so VpnService.prepare answers null from now on.
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadow.receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return settle()
    }

    // The browser part of Google sign-in: the API's start page redirects back into the app.
    fun browserSignIn(email: String): AppDriver {
        controller.newIntent(Intent(Intent.ACTION_VIEW, googleCallback(email)))
        return settle()
    }

    // The callback address the browser opens once EMAIL has signed in to Google.
    fun googleCallback(email: String): Uri {
        val start = URL("https://vpn-api.provider.example/v1/auth/google/start?email=$email").openConnection() as HttpURLConnection
        start.instanceFollowRedirects = false
        return Uri.parse(checkNotNull(start.getHeaderField("Location")) { "HTTP ${start.responseCode}" })
    }
}

// The host's part of a run (not the app): starts the local replacements and MainActivity under Robolectric,
// plays the user's taps and typing, and reads back what the screen shows.
package host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.normevan.MainActivity
import com.normevan.WireGuardTunnel
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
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
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, data)).setup()
        return this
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

    fun screen(): String = rule.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n---\n") { root ->
        buildList { collect(root, this) }.joinToString("\n")
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (texts.isNotEmpty()) out += texts.joinToString(" | ")
        node.children.forEach { collect(it, out) }
    }

    fun tap(label: String): AppDriver {
        val node = rule.onAllNodes((hasText(label) or hasContentDescription(label)) and hasClickAction())[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        return settle()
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
        val start = URL("https://vpn-api.provider.example/v1/auth/google/start?email=$email").openConnection() as HttpURLConnection
        start.instanceFollowRedirects = false
        val location = checkNotNull(start.getHeaderField("Location")) { "HTTP ${start.responseCode}" }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        return settle()
    }
}

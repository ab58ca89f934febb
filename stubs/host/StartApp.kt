// The start command (not the app): runs MainActivity under Robolectric against the local replacements and
// plays the steps given in -Dsteps, printing the screen after each one. Steps are separated by ';':
//   Label            tap the control showing Label (or the switch or check box beside it)
//   Label#N          tap the Nth control showing Label, in the order the screen is printed
//   Field=text       type text into the field labelled Field
//   allow / deny     answer Android's VPN consent screen
//   browser:email    sign in with Google in the browser, which returns to the app
//   wait:N           let N seconds pass
//   restart          close the app and open it again (its data stays)
//   expire           let every access token the API issued expire
//   disable:email    disable that account on the API
//   drop             the device's network changes and the VPN tunnel drops
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import host.AppDriver
import host.LocalApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val app = AppDriver(rule).start()
        show("start", app)
        show("started", app.settle())
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            when {
                step == "allow" || step == "deny" -> app.answerVpnConsent(step == "allow")
                step.startsWith("browser:") -> app.browserSignIn(step.removePrefix("browser:"))
                step == "restart" -> app.restart()
                step == "expire" -> LocalApi.expireTokens()
                step.startsWith("disable:") -> LocalApi.disable(step.removePrefix("disable:"))
                step == "drop" -> app.drop()
                step.startsWith("wait:") -> { Thread.sleep(step.removePrefix("wait:").toLong() * 1000); app.settle() }
                '=' in step -> app.type(step.substringBefore('='), step.substringAfter('='))
                else -> app.tap(step)
            }
            show(step, app)
        }
    }

    private fun show(step: String, app: AppDriver) = println("\n===== $step =====\n${app.screen()}")
}

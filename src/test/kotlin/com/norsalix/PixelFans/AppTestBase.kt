package com.norsalix.PixelFans

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.norsalix.PixelFans.utils.TokenManager
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Starts MainActivity against the stub server and drives it by what the screen shows. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Started before anything touches ApiClient, so the app's URLs point at it. */
    protected val server: StubServer = StubServer.shared()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun noSimCard() {
        PhoneNumberAuthHelper.simPhoneNumber = null
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    protected fun newPhone(): String = "139%08d".format(phones.incrementAndGet())

    /** Stores a valid token for a (new) account, as an earlier login would have. */
    protected fun loggedIn(phone: String = newPhone()): String {
        TokenManager.saveToken(context, server.loginToken(phone))
        return phone
    }

    protected fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    protected fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMillis) {
            ShadowLooper.idleMainLooper()
            condition()
        }
    }

    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun waitForText(text: String, substring: Boolean = false) = waitUntil { shows(text, substring) }

    protected fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    protected fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
    }

    protected fun tapIcon(description: String) {
        waitUntil { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description)[0].performClick()
    }

    /** Ticks the agreement radio button of the login screens. */
    protected fun agree() {
        val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
        waitUntil { compose.onAllNodes(radio).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(radio)[0].performClick()
    }

    /** Taps the middle of [part] inside a longer text, such as a link in a sentence. */
    protected fun tapTextPart(part: String) {
        waitForText(part, substring = true)
        val node = compose.onAllNodesWithText(part, substring = true)[0]
        val layouts = mutableListOf<TextLayoutResult>()
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val layout = layouts.first()
        val box = layout.getBoundingBox(layout.layoutInput.text.indexOf(part) + part.length / 2)
        node.performTouchInput { click(box.center) }
    }

    /** Types into the text field labelled or hinted [label]. */
    protected fun typeInto(label: String, text: String) {
        val field = hasSetTextAction() and hasText(label)
        waitUntil { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field)[0].performTextInput(text)
    }

    private companion object {
        val phones = AtomicInteger((System.nanoTime() % 1_000_000).toInt() * 10)
    }
}

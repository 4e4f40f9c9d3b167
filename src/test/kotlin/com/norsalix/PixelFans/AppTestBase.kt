/*
 * Drives the real MainActivity under Robolectric against the shared stub server, finding and
 * acting on elements only through the merged semantics of every compose root the app attaches,
 * including dialog windows. The @Before step resets the simulated SIM, registers a callback that
 * records each new root, and restarts Compose's global dispatcher. Each test then calls launch,
 * usually after loggedIn. From there, every action is built on step: one 16 ms looper frame, a
 * manual measure and layout of the live roots, and a short real sleep. waitUntil repeats step
 * until a condition holds or ten seconds pass, and every finder and tap waits this way before
 * acting.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.norsalix.PixelFans.utils.TokenManager
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/**
 * Starts MainActivity against the stub server and drives it by what the screen shows, through the
 * semantics of every compose root the app creates (its window and its dialogs). The app runs on its
 * own main dispatcher, as on a device: each step lets the main looper run one frame and gives the
 * network threads a moment.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /** Started before anything touches ApiClient, so the app's URLs point at it. */
    protected val server: StubServer = StubServer.shared()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until launch is called, so closeApp has nothing to close and pressBack fails with
     * an NPE in a test that never launched.
     */
    protected var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Weak references let roots of closed windows be collected; attachedRoots drops those and any
     * detached ones. The list is locked in both the creation callback and attachedRoots.
     */
    private val roots = mutableListOf<WeakReference<ViewRootForTest>>()

    @Before
    fun watchComposeRoots() {
        // Clears any SIM number an earlier test gave, so one-key login starts with no SIM unless a
        // test sets one.
        PhoneNumberAuthHelper.simPhoneNumber = null
        // Registered before launch, so every root the activity or its dialogs create is recorded
        // in creation order, which nodes reverses to put the top-most first.
        ViewRootForTest.onViewCreatedCallback = { synchronized(roots) { roots.add(WeakReference(it)) } }
        // Compose's main dispatcher lives as long as the JVM. It posts one callback at a time and waits
        // for it before it posts another. Robolectric drops every queued callback when a test ends, so
        // one that the last test left would stall the dispatcher for every later test. Posting its
        // callback again here lets the waiting tasks run.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Reads a private field by its name, so a Compose version without a field called
        // dispatchCallback makes getDeclaredField throw and every test fails in setup.
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        dispatcher.choreographer.postFrameCallback(callback.get(dispatcher) as Choreographer.FrameCallback)
    }

    @After
    fun closeApp() {
        scenario?.close()
        // JUnit makes a new instance per test, so clearing the callback stops a finished test's
        // list from still collecting roots.
        ViewRootForTest.onViewCreatedCallback = null
    }

    /**
     * "139" plus the counter padded to eight digits: a counter of 42 gives "13900000042". Every
     * call gives a number not used before in this JVM.
     */
    protected fun newPhone(): String = "139%08d".format(phones.incrementAndGet())

    /** Stores a valid token for a (new) account, as an earlier login would have. */
    protected fun loggedIn(phone: String = newPhone()): String {
        // Takes a token the stub server issues for this phone and stores it where the app reads it
        // at start-up, so launch skips the login screens.
        TokenManager.saveToken(context, server.loginToken(phone))
        return phone
    }

    protected fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        // Keeps the scenario so closeApp, pressBack and the activity-result helpers can reach the
        // running activity.
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * One step of the app: a 16 ms frame on the main looper, then a moment for other threads. Robolectric
     * does not draw, and a compose root measures what changed inside it when it draws, so each root is
     * measured and laid out here instead.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    protected fun step() {
        // Advances the paused looper clock by 16 ms and runs everything due by then, so delays
        // posted by the app elapse in steps of 16 ms.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        // Without this explicit pass, state changes would never reach layout or semantics, because
        // Robolectric never draws.
        attachedRoots().forEach { it.measureAndLayoutForTest() }
        // A real sleep gives OkHttp and other background threads time to answer between frames.
        Thread.sleep(4)
    }

    private fun attachedRoots() = synchronized(roots) { roots.mapNotNull { it.get() } }.filter { it.view.isAttachedToWindow }

    protected fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // Deadline in nanoseconds: the default 10 000 ms becomes 10 000 000 000 ns past now.
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (true) {
            // A step always runs before the first check, and the check comes before the deadline
            // test, so a condition that becomes true on the last step still passes.
            step()
            if (condition()) return
            if (System.nanoTime() > end) {
                // The failure lists every visible text and the latest toast, so a stall shows what
                // the screen held at that moment.
                throw AssertionError("condition not met within $timeoutMillis ms; screen: ${texts()}; last toast: ${ShadowToast.getTextOfLatestToast()}")
            }
        }
    }

    /** Attached compose roots, newest (top-most) first, with their merged semantics nodes. */
    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        attachedRoots()
            .reversed()
            .flatMap { root -> root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).map { root to it } }

    /**
     * Text holds one string per merged child, and EditableText holds a field's current content, so
     * a node matches on either.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Exact match by default; with substring true, "雪山" also matches a longer sentence containing
     * it. The results keep nodes' order, top-most root first.
     */
    private fun findAll(text: String, substring: Boolean = false) = nodes().filter { (_, node) ->
        node.texts().any { if (substring) it.contains(text) else it == text }
    }

    /**
     * Because roots come newest first, a dialog's match wins over one behind it.
     */
    private fun find(text: String, substring: Boolean = false) = findAll(text, substring).firstOrNull()

    /** Every text on the screen, for failure messages. */
    protected fun texts(): List<String> = nodes().flatMap { it.second.texts() }.filter { it.isNotBlank() }

    /**
     * Checks once without stepping, so callers that need the screen to settle wrap it in
     * waitUntil.
     */
    protected fun shows(text: String, substring: Boolean = false) = find(text, substring) != null

    protected fun waitForText(text: String, substring: Boolean = false) = waitUntil { shows(text, substring) }

    /**
     * Passes once any toast with exactly this text has been shown during the test, not only the
     * latest one.
     */
    protected fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    private fun click(node: Pair<ViewRootForTest, SemanticsNode>) {
        val onClick = node.second.config.getOrNull(SemanticsActions.OnClick)?.action
        // Prefers the node's semantic click action. Without one, it sends a real touch at the
        // node's centre: a node of 200×80 px is touched at (100, 40).
        if (onClick != null) onClick() else touch(node, node.second.size.let { Offset(it.width / 2f, it.height / 2f) })
    }

    /** A finger down and up at [at] inside the node; held for [holdMillis] (a long press when long). */
    protected fun touch(node: Pair<ViewRootForTest, SemanticsNode>, at: Offset, holdMillis: Long = 0) {
        val (root, semantics) = node
        val x = semantics.positionInRoot.x + at.x
        // Node position in its root plus the offset gives the root-view coordinates that
        // dispatchTouchEvent expects.
        val y = semantics.positionInRoot.y + at.y
        // Both events share this down time, so the app sees one gesture rather than two.
        val down = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        val release = System.nanoTime() + holdMillis * 1_000_000
        // Steps at least once, so even a plain tap lets the app handle the down event before the
        // up arrives. A longer hold keeps stepping until that much real time has passed.
        do step() while (System.nanoTime() < release)
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        step()
    }

    /** Taps the [index]-th element (in screen order) showing [text]. */
    protected fun tap(text: String, substring: Boolean = false, index: Int = 0) {
        // Waits for index + 1 matches, then searches again, because the screen may have been
        // rebuilt during the wait.
        waitUntil { findAll(text, substring).size > index }
        click(findAll(text, substring)[index])
    }

    /**
     * ContentDescription is a list, so contains is list membership: one description must equal the
     * argument exactly, with no substring match here.
     */
    private fun findByDescription(description: String) = nodes().firstOrNull { (_, node) ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(description)
    }

    protected fun showsIcon(description: String) = findByDescription(description) != null

    protected fun tapIcon(description: String) {
        waitUntil { findByDescription(description) != null }
        click(findByDescription(description)!!)
    }

    protected fun longPressIcon(description: String) {
        waitUntil { findByDescription(description) != null }
        val node = findByDescription(description)!!
        // Touches the icon's centre and holds for 800 ms, so the gesture counts as a long press
        // rather than a tap.
        touch(node, node.second.size.let { Offset(it.width / 2f, it.height / 2f) }, holdMillis = 800)
    }

    /** The system back gesture. */
    protected fun pressBack() {
        // onActivity runs the block on the activity's main thread, and the following step lets the
        // resulting recomposition reach the screen.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        step()
    }

    /** Ticks the agreement radio button of the login screens. */
    protected fun agree() {
        waitUntil { nodes().any { it.second.config.getOrNull(SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.RadioButton } }
        // Clicks the first radio button in node order, so a radio button in a top-most dialog
        // would be chosen over the login screen's.
        click(nodes().first { it.second.config.getOrNull(SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.RadioButton })
    }

    /** Taps the middle of [part] inside a longer text, such as a link in a sentence. */
    protected fun tapTextPart(part: String) {
        waitForText(part, substring = true)
        val node = find(part, substring = true)!!
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the given list with the text's current layout. first below fails if the
        // node returns none.
        node.second.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val layout = layouts.first()
        // indexOf finds the first occurrence of the part. For a part starting at index 5 with
        // length 6, the character at 8 is used, and the touch goes to the centre of its box.
        touch(node, layout.getBoundingBox(layout.layoutInput.text.indexOf(part) + part.length / 2).center)
    }

    /** Types into the text field labelled or hinted [label]. */
    protected fun typeInto(label: String, text: String) {
        // A field is a node that accepts SetText and has one text equal to the label, so a label
        // or hint must match in full.
        fun field() = nodes().firstOrNull { (_, node) ->
            node.config.contains(SemanticsActions.SetText) && node.texts().any { it == label }
        }
        waitUntil { field() != null }
        val node = field()!!.second
        val current = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        // Appends rather than replaces: typing "c" into a field holding "ab" sets "abc", which is
        // why typing an already typed value again needs typeIntoField with replace.
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(current + text))
        step()
    }

    /** Types into the [index]-th text field of the top-most window (dialogs first), or [replace]s its text. */
    protected fun typeIntoField(index: Int, text: String, replace: Boolean = false) {
        // Fields come in node order, newest root first, so index 0 is a dialog's first field while
        // a dialog is open.
        fun fields() = nodes().filter { it.second.config.contains(SemanticsActions.SetText) }
        waitUntil { fields().size > index }
        val node = fields()[index].second
        val current = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        // replace sets exactly the given text; otherwise the text is added to what the field
        // holds.
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(if (replace) text else current + text))
        step()
    }

    /** Scrolls the last horizontally scrollable row on the screen to its end, as a swipe would. */
    protected fun scrollRowToEnd() {
        // Asks the row to scroll 5000 px to the right, enough to reach its end. It fails at once,
        // without waiting, if no such row is on screen.
        nodes().last { it.second.config.contains(SemanticsProperties.HorizontalScrollAxisRange) }
            .second.config[SemanticsActions.ScrollBy].action!!(5000f, 0f)
        step()
    }

    /** Scrolls the first scrollable list down by a few screens, as a swipe would. */
    protected fun scrollDown() {
        waitUntil { nodes().any { it.second.config.contains(SemanticsActions.ScrollBy) } }
        // Takes the first node of any axis that can scroll and asks for 5000 px down. A purely
        // horizontal list found first would ignore the vertical part.
        nodes().first { it.second.config.contains(SemanticsActions.ScrollBy) }
            .second.config[SemanticsActions.ScrollBy].action!!(0f, 5000f)
        step()
    }

    private companion object {
        /**
         * Starts at the nanosecond clock modulo one million times ten, so numbers mostly differ
         * from those of an earlier run against the same stub server. That start stays below 10 000
         * 000, well within the eight padded digits.
         */
        val phones = AtomicInteger((System.nanoTime() % 1_000_000).toInt() * 10)
    }
}

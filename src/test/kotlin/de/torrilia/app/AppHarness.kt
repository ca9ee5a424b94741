/*
 * Provides the Robolectric base for app tests that drive MainActivity through Compose while other
 * players act on a local server over HTTP. Each test calls launch, which points the app at the
 * server and starts the activity, then steps time by hand with await or settle, which advance the
 * main looper and Compose's clock. Helpers such as game, dealt and place build game states
 * directly through api calls, and resume reopens the app on a saved token. closeAll shuts the
 * activity and then the server after every test.
 */
package de.torrilia.app

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.torrilia.app.ui.AppViewModel
import de.torrilia.stubs.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the stand-in server and MainActivity; other players act on the server over HTTP. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppHarness(versionCode: Int = 1) {
    /**
     * An empty rule, because launch starts the activity through ActivityScenario rather than
     * through the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The seeded Random yields the same sequence of numbers on every run.
     */
    val server = StandInServer(versionCode, Random(3))
    lateinit var vm: AppViewModel
    private var scenario: ActivityScenario<MainActivity>? = null
    val app get() = RuntimeEnvironment.getApplication() as TorriLiaApp

    @After
    fun closeAll() {
        // scenario stays null when a test never called launch.
        scenario?.close()
        server.close()
    }

    fun launch(website: String = server.url): AppViewModel {
        // The server address and the website property are both set before the activity is
        // launched.
        server.pointAppHere()
        System.setProperty("torrilia.websiteUrl", website)
        // The factory's singleton keeps the first test's Application; a process has only one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // onActivity runs on the main thread once the activity exists, so vm is set before launch
        // returns.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[AppViewModel::class.java]
        }
        return vm
    }

    /** Lets the main looper (polling included) and Compose's clock (animations) run until cond holds. */
    fun await(what: String, cond: () -> Boolean) {
        // Each wait gets 20 seconds of wall time; the check then fails the test naming what it
        // waited for.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round moves the looper and Compose's clock on by 200 ms and sleeps briefly so
            // work on other threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.mainClock.advanceTimeBy(200)
            Thread.sleep(10)
        }
    }

    /**
     * Matches substrings, so a short text also finds longer lines that contain it.
     */
    fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = await(text) { seen(text) }

    /** Lets the app run a second of its time. */
    fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }

    fun tap(text: String) {
        // Unlike seen, tap needs an exact text match, and it clicks the first matching node.
        await(text) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodesWithText(text)[0]
        // performScrollTo fails for a node outside a scrollable container; that failure is ignored
        // and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(label: String, text: String) {
        waitFor(label)
        // The label text finds the field, and its whole content is replaced.
        rule.onAllNodesWithText(label)[0].performTextReplacement(text)
    }

    /** One call to the stand-in's api.php, as another device would send it. */
    fun api(vararg params: Pair<String, String>): JSONObject {
        // Setting doOutput makes HttpURLConnection send a POST; values are URL-encoded, keys are
        // written as given.
        val con = URL("${server.url}/api.php").openConnection() as HttpURLConnection
        con.doOutput = true
        con.outputStream.use { out ->
            out.write(params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }.toByteArray())
        }
        // Answers with status 400 or higher are read from errorStream, so a refused call still
        // returns its JSON body.
        return JSONObject(((if (con.responseCode < 400) con.inputStream else con.errorStream)).reader().readText())
    }

    /** Taps the map at a point given in map units (1000×540). */
    fun tapMap(x: Float, y: Float) {
        mapShown()
        val map = rule.onNodeWithContentDescription("Karte")
        map.performScrollTo()
        map.performTouchInput {
            // The map keeps its 1000:540 ratio and is centred in the node, so a map point is
            // scaled and then shifted by the margin; e.g. a 2000×540 node gives s = 1 and a 500 px
            // side margin, so point (100, 50) lands at (600, 50).
            val s = minOf(width / 1000f, height / 540f)
            click(Offset((width - 1000 * s) / 2 + x * s, (height - 540 * s) / 2 + y * s))
        }
    }

    fun mapShown() = await("the map") { rule.onAllNodesWithContentDescription("Karte").fetchSemanticsNodes().isNotEmpty() }

    fun tapLand(id: Int) {
        mapShown()
        // The coordinates come from the map the app has loaded, so each land is tapped at its own
        // x and y.
        vm.mapDataOrNull()!!.territories.getValue(id).let { tapMap(it.x, it.y) }
    }

    fun state(token: String) = api("action" to "state", "t" to token)

    /** A lobby that name opens from device; the answer holds its token and invite code. */
    fun create(name: String, device: String, startMode: String = "random") =
        api("action" to "create_game", "name" to name, "difficulty" to "normal", "start_mode" to startMode, "device" to device)

    /** A game that "Ana" (this device) created and "Bo" joined; started unless told otherwise. */
    fun game(startMode: String = "random", start: Boolean = true): Pair<String, String> {
        // Ana is created with this device's id, while Bo joins under a fixed device name.
        val ana = create("Ana", app.prefs.deviceId, startMode)
        val bo = api("action" to "join_game", "invite" to ana.getString("invite_code"), "name" to "Bo", "device" to "bo")
        if (start) api("action" to "start", "t" to ana.getString("token"))
        return ana.getString("token") to bo.getString("token")
    }

    /**
     * Assumes Ana holds seat 0.
     */
    fun anaToMove(ana: String) = state(ana).getJSONObject("game").getInt("current_seat") == 0

    fun resume(token: String) {
        app.prefs.lastToken = token
        launch()
    }

    /** A game in which Ana picked Borgo, Corvo and Fenno and Bo the rest, resumed by the app with Ana to place. */
    fun dealt(): Pair<String, String> {
        // Each of the six picks goes to whoever is to move and takes that player's next listed
        // land, so the order of turns does not matter.
        val (ana, bo) = game("pick")
        val picks = mapOf(ana to mutableListOf(2, 3, 6), bo to mutableListOf(1, 4, 5))
        repeat(6) {
            val t = if (anaToMove(ana)) ana else bo
            api("action" to "pick", "t" to t, "territory" to "${picks.getValue(t).removeAt(0)}")
        }
        // If Bo is to move after the picks, he ends his turn so that Ana is to move when the app
        // resumes.
        if (!anaToMove(ana)) api("action" to "end_turn", "t" to bo)
        resume(ana)
        return ana to bo
    }

    fun place(token: String, territory: Int, count: Int) =
        api("action" to "place", "t" to token, "territory" to "$territory", "count" to "$count")
}

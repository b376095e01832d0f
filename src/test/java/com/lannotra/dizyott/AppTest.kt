/*
 * Drives the real MainActivity under Robolectric with Compose test finders against a local
 * TestHost, checking loading, failure and retry, search, navigation, playback, posters and the
 * banner slot. Each test gets its own TestHost, whose construction points catalog.url at it before
 * launch, and close shuts both afterwards. The looper clock stands still, so every wait goes
 * through until. The player and ad are classic views that the semantics tree does not hold, so
 * they are found by walking the window's view hierarchy.
 */
package com.lannotra.dizyott

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.ads.AdView
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The jobs run through MainActivity as the app starts it, against the test's own content host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val host = TestHost()
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun close() {
        app.close()
        host.close()
    }

    private fun launch() {
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Passes once at least one node shows the whole text; until fails the test after 300 ticks
     * without one.
     */
    private fun waitFor(text: String) = rule.until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun launchHome() {
        launch()
        waitFor("TestFlix")
    }

    /**
     * onNodeWithText must match exactly one node, so titles repeated on home are clicked through
     * onAllNodesWithText with an index instead.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Depth-first: the view itself if it has the type, else the first match among its children in
     * order; a leaf that does not match gives null.
     */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    private fun <T : View> find(type: Class<T>): T {
        var view: T? = null
        // Runs on the activity's thread; a view type that is not on screen makes the !! throw.
        app.onActivity { view = it.window.decorView.find(type) }
        return view!!
    }

    @Test
    fun startShowsLoadingThenHomeFromTheHostsCatalog() {
        // A closed latch keeps the host from answering, so the loading text is certainly on screen
        // when checked.
        host.hold = CountDownLatch(1)
        launch()
        rule.onNodeWithText("Loading…").assertExists()
        host.hold.countDown()
        waitFor("TestFlix")
        // Titles show in more than one place on home, so nodes are counted: three for the first
        // series, two for the last.
        rule.onAllNodesWithText("Dragon Valley").assertCountEquals(3)
        rule.onAllNodesWithText("Nothing Here").assertCountEquals(2)
    }

    @Test
    fun failedLoadShowsErrorAndRetryFetchesAgain() {
        // put returns the default catalog route, kept to restore it; the empty 503 body makes the
        // first load fail.
        val catalog = host.routes.put("/catalog.json", 503 to "")!!
        launch()
        waitFor("Catalog load failed")
        rule.onNodeWithText("503", substring = true).assertExists()
        host.routes["/catalog.json"] = catalog
        click("Retry")
        waitFor("TestFlix")
        assertEquals(2, host.hits["/catalog.json"])
    }

    @Test
    fun searchFiltersByTitleOrIdTrimmedAndIgnoringCase() {
        launchHome()
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("  dRaG ")
        rule.onAllNodesWithText("Dragon Valley").assertCountEquals(3)
        rule.onAllNodesWithText("Nothing Here").assertCountEquals(0)
        // performTextInput adds to the field's text, so it is cleared before each new query.
        search.performTextClearance()
        // S42 matches Ocean's id s42, not any title.
        search.performTextInput("S42")
        rule.onAllNodesWithText("Ocean Deep Adventures Forever").assertCountEquals(3)
        rule.onAllNodesWithText("Dragon Valley").assertCountEquals(0)
        search.performTextClearance()
        search.performTextInput("zzz")
        rule.onAllNodesWithText("Play").assertCountEquals(0)
        rule.onAllNodesWithText("Dragon Valley").assertCountEquals(0)
        search.performTextClearance()
        rule.onAllNodesWithText("Nothing Here").assertCountEquals(2)
    }

    @Test
    fun heroTrendingAndGridOpenAndPlay() {
        launchHome()
        // Open and Play are single nodes on home and lead to the first series: its page lists two
        // episodes and its player shows Dragon Ep One.
        click("Open")
        waitFor("Episodes: 2")
        click("Back")
        click("Play")
        waitFor("Dragon Ep One")
        click("Close")
        rule.onAllNodesWithText("▶")[1].performClick()
        waitFor("Ocean Ep One")
        click("Close")
        rule.onAllNodesWithText("Nothing Here").onLast().performClick()
        waitFor("No episodes found in catalog.")
    }

    @Test
    fun seriesPageListsEpisodesPlaysThemAndGoesBack() {
        launchHome()
        click("Open")
        waitFor("Episodes: 2")
        rule.onNodeWithText("${host.url}/d2.m3u8").assertExists()
        click("Dragon Ep Two")
        waitFor("Close")
        rule.onNodeWithText("Dragon Ep Two").assertExists()
        click("Close")
        click("Open")
        click("Back")
        waitFor("TestFlix")
        click("Open")
        waitFor("Episodes: 2")
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("TestFlix")
    }

    @Test
    fun seriesAndEpisodesWithoutIdsShowAndOpen() {
        // Series and episodes lacking id or hls, and a series lacking episodes, must still be
        // listed and open.
        host.routes["/catalog.json"] = 200 to """{"platformName": "TestFlix", "series": [
            {"title": "First", "episodes": [{"title": "Ep A"}, {"title": "Ep B"}]}, {"title": "Second"}]}"""
        launchHome()
        rule.onAllNodesWithText("Second").assertCountEquals(2)
        click("Open")
        waitFor("Ep B")
    }

    @Test
    fun playerPlaysTheEpisodeStreamAndReleasesItOnLeaving() {
        launchHome()
        click("Open")
        waitFor("Episodes: 2")
        rule.onAllNodesWithText("Play")[0].performClick()
        waitFor("Close")
        rule.onNodeWithText("Dragon Ep One").assertExists()
        val player = find(PlayerView::class.java).player!!
        assertEquals("${host.url}/hls/ep.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // READY or ENDED both mean the stream loaded; /hls/ep.m3u8 has no route, so the host
        // serves it from stubs/ott.
        rule.until { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
        assertEquals(1, host.hits["/hls/ep.m3u8"])
        click("Close")
        waitFor("TestFlix")
        // The same player object, still held here, is idle once the screen has closed.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        click("Play")
        waitFor("Close")
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("TestFlix")
    }

    @Test
    fun bannerAdCarriesTheUnitIdAndIsLoaded() {
        launchHome()
        val ad = find(AdView::class.java)
        assertEquals(ad.context.getString(R.string.admob_banner_id), ad.adUnitId)
        // The stub sets this text only in loadAd, so it shows an ad was requested.
        assertEquals("Ad", ad.text)
    }

    @Test
    fun posterLoadsItsUrlOrShowsTheTitleCutTo18() {
        launchHome()
        // Ocean's blank poster falls back to its title cut to 18 characters: Ocean Deep Adventures
        // Forever becomes Ocean Deep Adventu.
        rule.onAllNodesWithText("Ocean Deep Adventu").assertCountEquals(2)
        val logs = { ShadowLog.getLogsForTag("PosterImage").map { it.msg } }
        // Posters log OK or FAIL with their URL under PosterImage; dragon.png is a file under
        // stubs/ott, while missing.png has neither route nor file and gets a 404.
        rule.until { "OK url=${host.url}/img/dragon.png" in logs() && "FAIL url=${host.url}/img/missing.png" in logs() }
    }
}

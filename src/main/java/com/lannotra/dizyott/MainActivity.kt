/*
 * Loads a JSON catalog of series and episodes over HTTP, parses it into Catalog, Series and
 * Episode values, and shows it with Jetpack Compose. AppRoot owns the load state and a single
 * `screen` value, and the home grid, series detail list and player move between screens only
 * through callbacks that replace that value. The fetch runs in AppRoot's effect, and every screen
 * reads the same parsed catalog, so navigating does not refetch. The player screen builds an
 * ExoPlayer for one episode's hls address and releases it when the screen leaves composition, and
 * banner ads sit on the home, detail and player screens.
 */
package com.lannotra.dizyott

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The JVM system property catalog.url points the app at another content host.
private val CATALOG_URL get() = System.getProperty("catalog.url", "https://media-host.example/ott/catalog.json")

/**
 * Hosts the whole Compose UI; the screens shown here swap by state inside AppRoot.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dark scheme, so that text reads on the home screen's dark background.
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { Surface(Modifier.fillMaxSize()) { AppRoot() } } }
    }
}

@Composable
fun AppRoot() {
    // Starts at Home, and each callback below replaces it whole; remember keeps it across
    // recompositions but not across activity recreation.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }

    // Starts true, so the effect fetches on the first composition without any user action.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only by a successful fetch and cleared by Retry.
    var catalog by remember { mutableStateOf<Catalog?>(null) }

    // Keyed on `loading` and composed whatever branch shows, so it fetches at the start and once
    // more each time Retry sets `loading`. The guard skips the pass that clearing `loading` starts.
    LaunchedEffect(loading) {
        if (!loading) return@LaunchedEffect
        loading = true
        error = null
        try {
            // fetchCatalog moves to the IO dispatcher itself, so this suspends without blocking
            // the main thread; network, HTTP and JSON parsing exceptions all land in the catch
            // below.
            catalog = fetchCatalog(CATALOG_URL)
        } catch (e: Exception) {
            // Some exceptions carry no message, so the fallback shows the exception's class and
            // text from toString().
            error = e.message ?: e.toString()
        } finally {
            loading = false
        }
    }

    when {
        // Checked first, so the loading text replaces any stale error or catalog while a fetch
        // runs; error is then checked before catalog.
        loading -> CenterMessage { Text("Loading…") }
        error != null -> CenterMessage {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Catalog load failed", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(error ?: "", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                // Clearing error and catalog as well means the branches below can only show the
                // result of the new fetch.
                Button(onClick = { loading = true; error = null; catalog = null }) { Text("Retry") }
            }
        }
        catalog != null -> {
            // catalog is a delegated state property, so Kotlin cannot smart-cast it after the null
            // check; !! reads it once into a local.
            val c = catalog!!
            when (val s = screen) {
                is Screen.Home -> HomeScreen(
                    catalog = c,
                    onOpenSeries = { id -> screen = Screen.Detail(id) },
                    onPlay = { ep -> screen = Screen.Player(ep) }
                )
                is Screen.Detail -> {
                    // Looked up by id on each composition; with duplicate ids, such as several
                    // series lacking an id and all parsing to an empty string, the first match is
                    // shown.
                    val series = c.series.firstOrNull { it.id == s.seriesId }
                    if (series == null) {
                        CenterMessage { Text("Series not found") }
                    } else {
                        SeriesDetailScreen(
                            series = series,
                            onBack = { screen = Screen.Home },
                            onPlay = { ep -> screen = Screen.Player(ep) }
                        )
                    }
                }
                is Screen.Player -> {
                    // Back and Close both return to Home, not to the detail screen the episode may
                    // have been opened from.
                    PlayerScreen(
                        episode = s.episode,
                        onBack = { screen = Screen.Home }
                    )
                }
            }
        }
    }
}

/**
 * Lays out one three-column grid: four full-width items (header with search, featured hero,
 * trending row, ad) followed by one poster card per filtered series, all fed by the same filtered
 * list.
 */
@Composable
private fun HomeScreen(
    catalog: Catalog,
    onOpenSeries: (String) -> Unit,
    onPlay: (Episode) -> Unit
) {
    // The search text lives only in this composable, so it resets once HomeScreen leaves
    // composition, for example after a series is opened.
    var query by remember { mutableStateOf("") }

    // Recomputed only when the series list or the query changes. Example: the query "  Star "
    // becomes "star" and keeps a series titled "Starfall" or one with id "star-2"; a blank query
    // keeps every series.
    val list = remember(catalog.series, query) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) catalog.series
        else catalog.series.filter { s ->
            s.title.lowercase().contains(q) || s.id.lowercase().contains(q)
        }
    }

    // The hero is the first match, so it follows the search and disappears when nothing matches.
    val featured = list.firstOrNull()

    // Fixed(3) sets the column count, and each GridItemSpan(3) item below takes a whole row.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0B1220),
                        Color(0xFF111827)
                    )
                )
            ),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header + search
        item(span = { GridItemSpan(3) }) {
            Column(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A banner that is missing, empty or blank in the JSON leaves only the
                        // platform name in the header.
                        if (!catalog.platformBanner.isNullOrBlank()) {
                            PosterImage(
                                url = catalog.platformBanner,
                                title = catalog.platformName,
                                modifier = Modifier
                                    .height(36.dp)
                                    .width(120.dp)
                                    .clip(RoundedCornerShape(10.dp))
                            )
                            Spacer(Modifier.width(10.dp))
                        }
                        Text(catalog.platformName, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search") },
                    placeholder = { Text("Search title…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                )
                Spacer(Modifier.height(16.dp))
            }
        }

        // Featured hero
        item(span = { GridItemSpan(3) }) {
            if (featured != null) {
                FeaturedHero(
                    series = featured,
                    onOpen = { onOpenSeries(featured.id) },
                    onPlay = { featured.episodes.firstOrNull()?.let(onPlay) }
                )
                Spacer(Modifier.height(16.dp))
            }
        }

        // Trending row (horizontal)
        item(span = { GridItemSpan(3) }) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Shows the first ten filtered series. Lazy keys must be unique within a
                // container, and every series without an "id" parses to the same empty string, so
                // each key pairs the series' place in the row with its id.
                itemsIndexed(list.take(10), key = { i, s -> "$i:${s.id}" }) { _, s ->
                    TrendingCard(
                        series = s,
                        onOpen = { onOpenSeries(s.id) },
                        onPlay = { s.episodes.firstOrNull()?.let(onPlay) }
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // Banner ad under hero/trending
        item(span = { GridItemSpan(3) }) {
            BannerAd(Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }


        // This is the same filtered list as the trending row. Keys only need to be unique per
        // container, so a series may appear in both. As in the row, each key pairs place and id.
        itemsIndexed(list, key = { i, s -> "$i:${s.id}" }) { _, s ->
            GridPosterCard(
                series = s,
                onOpen = { onOpenSeries(s.id) }
            )
        }
    }
}

/**
 * Shows a series across a 220dp box; tapping anywhere opens it, while the overlay's buttons split
 * play and open.
 */
@Composable
fun FeaturedHero(series: Series, onOpen: () -> Unit, onPlay: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onOpen() }
    ) {
        // The elvis only falls back on null, so an empty banner string passes through and
        // PosterImage draws its title placeholder instead of the poster.
        PosterImage(
            url = series.banner ?: series.poster,
            title = series.title,
            modifier = Modifier.fillMaxSize()
        )

        // translucent text overlay
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.55f))
                .padding(14.dp)
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    series.title,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = onPlay) { Text("Play") }
                    OutlinedButton(onClick = onOpen) { Text("Open") }
                }
            }
        }
    }
}

/**
 * Fixed 165dp-wide card for the horizontal row; the card opens the series, while the ▶ button over
 * the poster's bottom-right corner plays it.
 */
@Composable
fun TrendingCard(series: Series, onOpen: () -> Unit, onPlay: () -> Unit) {
    Card(
        modifier = Modifier
            .width(165.dp)
            .clickable { onOpen() },
        shape = RoundedCornerShape(14.dp)
    ) {
        Column {
            Box(Modifier.fillMaxWidth().height(200.dp)) {
                PosterImage(series.poster, series.title, Modifier.fillMaxSize())
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                ) {
                    // The button takes its own click, so pressing it plays without also triggering
                    // the card's open action.
                    FilledTonalButton(
                        onClick = onPlay,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("▶") }
                }
            }
            Column(
                Modifier.padding(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = series.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
fun GridPosterCard(series: Series, onOpen: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen() },
        shape = RoundedCornerShape(14.dp)
    ) {
        Column {
            // aspectRatio is width over height, so a 100dp-wide column gives a 150dp-tall poster
            // area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
            ) {
                PosterImage(series.poster, series.title, Modifier.fillMaxSize())
            }
            Column(Modifier.padding(8.dp)) {
                Text(
                    text = series.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Shared image slot for every poster and banner: a null or blank url draws a surfaceVariant box
 * with the title's first 18 characters, otherwise Coil loads the url and logs each success or
 * failure under the tag PosterImage.
 */
@Composable
fun PosterImage(url: String?, title: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    if (url.isNullOrBlank()) {
        Box(
            modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) { Text(title.take(18), maxLines = 2, overflow = TextOverflow.Ellipsis) }
    } else {
        // No placeholder or error image is set, so a failed load leaves the area blank apart from
        // the log entry; crossfade fades the image in once it arrives.
        val req = ImageRequest.Builder(ctx)
            .data(url)
            .crossfade(true)
            .listener(
                onStart = { },
                onError = { _, result ->
                    Log.e("PosterImage", "FAIL url=$url", result.throwable)
                },
                onSuccess = { _, _ ->
                    Log.d("PosterImage", "OK url=$url")
                }
            )
            .build()

        // Crop fills the size the caller's modifier gives, and TopCenter keeps the top of the
        // image when the crop trims it.
        AsyncImage(
            model = req,
            contentDescription = title,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopCenter
        )
    }
}

/**
 * Shows a header, the poster with an episode count, an ad, then one row per episode; tapping the
 * row and its Play button both pass the same episode to onPlay.
 */
@Composable
private fun SeriesDetailScreen(series: Series, onBack: () -> Unit, onPlay: (Episode) -> Unit) {
    // System back goes to the same place as the Back button.
    BackHandler { onBack() }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                OutlinedButton(onClick = onBack) { Text("Back") }
                Text(series.title, fontWeight = FontWeight.Bold)
                // A third child, so SpaceBetween places the title between the button and this
                // spacer rather than against the right edge.
                Spacer(Modifier.width(1.dp))
            }
        }

        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PosterImage(
                    url = series.poster,
                    title = series.title,
                    modifier = Modifier
                        .width(170.dp)
                        .height(255.dp)
                        .clip(RoundedCornerShape(14.dp))
                )
                // weight(1f) gives the text column the width left after the 170dp poster and the
                // 12dp gap.
                Column(Modifier.weight(1f)) {
                    Text(series.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text("Episodes: ${series.episodes.size}")
                }
            }
        }

        item { BannerAd(Modifier.fillMaxWidth()) }

        // An empty episode list gets a message row rather than no rows at all.
        if (series.episodes.isEmpty()) {
            item { Text("No episodes found in catalog.") }
        } else {
            // Keys must be unique within the list, and episodes lacking "id" all parse to an empty
            // string, so each key pairs the episode's place with its id.
            itemsIndexed(series.episodes, key = { i, ep -> "$i:${ep.id}" }) { _, ep ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { onPlay(ep) }
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(ep.title, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        // Shows the raw stream address, cut to two lines.
                        Text(ep.hls, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.width(10.dp))
                    Button(onClick = { onPlay(ep) }) { Text("Play") }
                }
            }
        }
    }
}

/**
 * Plays one episode's hls address under a title bar and above an ad; the player lasts only as long
 * as this screen stays in composition.
 */
@Composable
private fun PlayerScreen(episode: Episode, onBack: () -> Unit) {
    BackHandler { onBack() }

    val ctx = LocalContext.current
    // Built once when the screen enters composition; prepare() starts loading the stream, and
    // playWhenReady begins playback as soon as enough is buffered.
    val player = remember {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(episode.hls))
            prepare()
            playWhenReady = true
        }
    }
    // Releasing on dispose frees the player's decoders and network resources once Back or Close
    // swaps the screen; the instance cannot be used after this.
    DisposableEffect(Unit) { onDispose { player.release() } }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                episode.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            TextButton(onClick = onBack) { Text("Close") }
        }

        // weight(1f) gives the video all the height the title bar and the ad leave free.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    PlayerView(context).apply {
                        // Shows the built-in playback controls, and the next line attaches the
                        // remembered player, so this view never owns a player of its own.
                        useController = true
                        this.player = player
                    }
                }
            )
        }

        BannerAd(Modifier.fillMaxWidth())
    }
}

@Composable
private fun BannerAd(modifier: Modifier = Modifier) {
    // The factory runs once per composition of this view, so the ad is requested once per AdView,
    // and the AdView is destroyed when it leaves composition. A height of 50dp matches the 320x50
    // BANNER size.
    AndroidView(
        modifier = modifier.fillMaxWidth().height(50.dp),
        factory = { context: Context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                // The ad unit id is read from string resources through the view's context.
                adUnitId = context.getString(R.string.admob_banner_id)
                loadAd(AdRequest.Builder().build())
            }
        },
        onRelease = { it.destroy() }
    )
}

/**
 * Centres any content on the whole screen; used for the loading, error and not-found states.
 */
@Composable
private fun CenterMessage(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

// Parse JSON → Kotlin data classes
suspend fun fetchCatalog(url: String): Catalog = withContext(Dispatchers.IO) {
    // Reads the whole response body as text on the IO dispatcher; network failures and HTTP error
    // statuses reach the caller as exceptions.
    val json = URL(url).readText()
    // Throws JSONException when the body is not a JSON object, which AppRoot shows as the load
    // error.
    val root = JSONObject(json)

    val platformName = root.optString("platformName", "Dizy OTT")
    // A missing, empty or whitespace-only banner becomes null, so HomeScreen's isNullOrBlank check
    // skips the image.
    val platformBanner = root.optString("platformBanner", "").takeIf { it.isNotBlank() }

    // A missing or non-array "series" value yields an empty catalog rather than an error.
    val seriesArr = root.optJSONArray("series") ?: JSONArray()
    val seriesList = ArrayList<Series>()

    for (i in 0 until seriesArr.length()) {
        // getJSONObject throws on an entry that is not an object, which fails the whole load
        // rather than skipping that entry.
        val sObj = seriesArr.getJSONObject(i)
        val episodesArr = sObj.optJSONArray("episodes") ?: JSONArray()
        val episodes = ArrayList<Episode>()
        for (j in 0 until episodesArr.length()) {
            val eObj = episodesArr.getJSONObject(j)

            // optString without a fallback gives an empty string for each missing field, so
            // episodes are never dropped, only left blank.
            episodes.add(
                Episode(
                    id = eObj.optString("id"),
                    title = eObj.optString("title"),
                    hls = eObj.optString("hls")
                )
            )
        }

        // The title falls back to the id, so {"id":"s1"} yields the title "s1"; poster and banner
        // stay null unless their keys are present.
        seriesList.add(
            Series(
                id = sObj.optString("id"),
                title = sObj.optString("title", sObj.optString("id")),
                poster = if (sObj.has("poster")) sObj.optString("poster") else null,
                banner = if (sObj.has("banner")) sObj.optString("banner") else null,
                episodes = episodes
            )
        )
    }

    // Series keep their JSON order, which decides the featured pick and the trending row's first
    // ten.
    Catalog(
        platformName = platformName,
        platformBanner = platformBanner,
        series = seriesList
    )
}

/*
 * Calls the load functions directly, with no activity, against a TestHost. loadCatalog takes no
 * URL yet hits /catalog.json, which TestHost's construction points catalog.url at; fetchCatalog
 * gets a URL to its own route. runBlocking makes each call finish before its checks.
 */
package com.lannotra.dizyott

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogLoadTest {
    private val host = TestHost()

    @After
    fun close() = host.close()

    @Test
    fun loadCatalogFillsCatalogOrErrorAndAlwaysClearsLoading() = runBlocking {
        // loading must start true: with it false, loadCatalog does nothing, as the last check
        // shows.
        val loading = mutableStateOf(true)
        val catalog = mutableStateOf<Catalog?>(null)
        val error = mutableStateOf<String?>(null)
        loadCatalog(loading, catalog, error)
        assertEquals(listOf("Dragon Valley", "Ocean Deep Adventures Forever", "Nothing Here"), catalog.value!!.series.map { it.title })
        assertFalse(loading.value)
        assertNull(error.value)

        host.routes["/catalog.json"] = 503 to ""
        catalog.value = null
        loading.value = true
        loadCatalog(loading, catalog, error)
        // The error text names the HTTP status; passing it as the message shows it when the check
        // fails.
        assertTrue(error.value!!, error.value!!.contains("503"))
        assertNull(catalog.value)
        assertFalse(loading.value)

        // With loading false it neither asks the host nor touches the states.
        error.value = null
        loadCatalog(loading, catalog, error)
        // Still two requests: the third call made none.
        assertEquals(2, host.hits["/catalog.json"])
        assertNull(error.value)
        assertNull(catalog.value)
    }

    @Test
    fun fetchCatalogDefaultsAndFailures() = runBlocking {
        val url = "${host.url}/c.json"
        // Missing platformName gives Dizy OTT, a blank banner null, a missing title the id, and
        // missing poster and banner null.
        host.routes["/c.json"] = 200 to """{"platformBanner": "  ", "series": [{"id": "x1", "episodes": [{"id": "e", "title": "E", "hls": "h"}]}]}"""
        val catalog = fetchCatalog(url)
        assertEquals("Dizy OTT", catalog.platformName)
        assertNull(catalog.platformBanner)
        assertEquals(listOf(Series("x1", "x1", null, null, listOf(Episode("e", "E", "h")))), catalog.series)

        host.routes["/c.json"] = 200 to "{}"
        assertEquals(emptyList<Series>(), fetchCatalog(url).series)

        // A series that is not an object fails the whole load.
        host.routes["/c.json"] = 200 to """{"series": [{"id": "ok"}, 7]}"""
        // The JSONException escapes fetchCatalog rather than becoming an empty result.
        assertTrue(runCatching { fetchCatalog(url) }.exceptionOrNull() is JSONException)
    }
}

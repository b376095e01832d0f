/*
 * Fetches the catalog while loading is set, storing the result or an error message in the caller's
 * states.
 */
package com.lannotra.dizyott

import androidx.compose.runtime.MutableState

suspend fun loadCatalog(
    loading: MutableState<Boolean>,
    catalog: MutableState<Catalog?>,
    error: MutableState<String?>
) {
    // Nothing to do once loading has already finished.
    if (!loading.value) return
    try {
        catalog.value = fetchCatalog(System.getProperty("catalog.url", "https://ott-catalog.example/ott/catalog.json"))
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    } finally {
        // Runs on both success and failure, so later calls return early.
        loading.value = false
    }
}

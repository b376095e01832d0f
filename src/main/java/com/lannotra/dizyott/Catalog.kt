/*
 * Immutable parsed catalog: a platform name and optional banner over ordered series, each with
 * optional artwork and episodes carrying an HLS stream address.
 */
package com.lannotra.dizyott

/** The video catalog that fetchCatalog parses from the content host's JSON. */
data class Catalog(
    val platformName: String,
    val platformBanner: String?,
    val series: List<Series>
)

data class Series(
    val id: String,
    val title: String,
    val poster: String?,
    val banner: String?,
    val episodes: List<Episode>
)

data class Episode(
    val id: String,
    val title: String,
    val hls: String
)

/*
 * A sealed set of screens, so a when over Screen can cover every case without an else.
 */
package com.lannotra.dizyott

/** The screen that AppRoot shows: home, a series page by id, or the player on an episode. */
sealed class Screen {
    data object Home : Screen()
    data class Detail(val seriesId: String) : Screen()
    data class Player(val episode: Episode) : Screen()
}

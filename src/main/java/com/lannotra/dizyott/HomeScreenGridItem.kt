/*
 * Draws the header of a home screen grid: an optional banner image, the platform name and a
 * single-line search field. The field is bound to a query state that the caller supplies, so each
 * keystroke writes into that shared state and the field shows its current value after
 * recomposition.
 */
package com.lannotra.dizyott

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class HomeScreenGridItem(
private val catalog: Catalog,
private val query: MutableState<String>
)
{
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        Column {
            // The banner is skipped when it is null, empty or only whitespace, so no space is
            // reserved for it.
            if (!catalog.platformBanner.isNullOrBlank()) {
                PosterImage(catalog.platformBanner, catalog.platformName, Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(14.dp)))
            }
            // A blank platform name falls back to a fixed title, so the header never shows empty
            // text.
            Text(
                text = catalog.platformName.ifBlank { "Dizy OTT" },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(10.dp))

            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search endpoints or tags") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

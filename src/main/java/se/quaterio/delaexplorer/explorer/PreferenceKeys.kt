/*
 * Declares typed DataStore Preferences keys for the root Uri, favorite Uris, sort mode and
 * direction, grid layout and thumbnail display.
 */
package se.quaterio.delaexplorer.explorer

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

internal object PreferenceKeys {
    val rootUri = stringPreferencesKey("root_uri")
    /**
     * Favorites are kept as a string set, so duplicate Uris collapse into one and their order is
     * not kept.
     */
    val favorites = stringSetPreferencesKey("favorite_uris")
    val sortMode = stringPreferencesKey("sort_mode")
    val sortAscending = booleanPreferencesKey("sort_ascending")
    val gridLayout = booleanPreferencesKey("grid_layout")
    val showThumbnails = booleanPreferencesKey("show_thumbnails")
}

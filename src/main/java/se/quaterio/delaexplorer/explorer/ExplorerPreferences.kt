/*
 * Persists explorer settings in a preferences DataStore file and exposes them as a stream of
 * settings objects. Reads go through settingsFlow, which fills missing keys with defaults, and
 * snapshot takes its current value once. Each setter runs its own atomic edit of one key, which
 * then reaches settingsFlow collectors.
 */
package se.quaterio.delaexplorer.explorer

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ExplorerPreferences(context: Context) {
    /**
     * DataStore calls produceFile lazily to get a fixed file in the app's private files directory.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.filesDir.resolve("explorer.preferences_pb") }
    )

    /**
     * An unreadable stored sort name falls back to NAME rather than failing the flow.
     */
    val settingsFlow: Flow<ExplorerSettings> = dataStore.data
        .catch { cause ->
            if (cause is IOException) {
                // A read I/O failure counts as no stored values, so every field below takes its
                // default; other exceptions still reach the collector.
                emit(emptyPreferences())
            } else {
                throw cause
            }
        }
        .map { preferences ->
            ExplorerSettings(
                rootUri = preferences[PreferenceKeys.rootUri],
                favorites = preferences[PreferenceKeys.favorites].orEmpty(),
                sortMode = preferences[PreferenceKeys.sortMode]
                    ?.let { runCatching { SortMode.valueOf(it) }.getOrNull() }
                    ?: SortMode.NAME,
                sortAscending = preferences[PreferenceKeys.sortAscending] ?: true,
                layout = if (preferences[PreferenceKeys.gridLayout] == false) {
                    // Only a stored false gives LIST; a missing key gives GRID.
                    ExplorerLayout.LIST
                } else {
                    ExplorerLayout.GRID
                },
                showThumbnails = preferences[PreferenceKeys.showThumbnails] ?: false
            )
        }

    /**
     * Suspends until the first emission, the current stored state, then stops collecting.
     */
    suspend fun snapshot(): ExplorerSettings = settingsFlow.first()

    suspend fun setRootUri(uri: String?) {
        dataStore.edit { preferences ->
            if (uri == null) {
                // Null removes the key, so settingsFlow then reports a null rootUri.
                preferences.remove(PreferenceKeys.rootUri)
            } else {
                preferences[PreferenceKeys.rootUri] = uri
            }
        }
    }

    /**
     * Replaces the whole stored set, so callers pass the full new set.
     */
    suspend fun setFavorites(favorites: Set<String>) {
        dataStore.edit { preferences ->
            preferences[PreferenceKeys.favorites] = favorites
        }
    }

    suspend fun setSortMode(sortMode: SortMode) {
        dataStore.edit { preferences ->
            preferences[PreferenceKeys.sortMode] = sortMode.name
        }
    }

    suspend fun setSortDirection(ascending: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferenceKeys.sortAscending] = ascending
        }
    }

    suspend fun setLayout(layout: ExplorerLayout) {
        // Stored as a boolean, true for GRID; any other layout writes false and reads back as
        // LIST.
        dataStore.edit { preferences ->
            preferences[PreferenceKeys.gridLayout] = layout == ExplorerLayout.GRID
        }
    }

    suspend fun setShowThumbnails(showThumbnails: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferenceKeys.showThumbnails] = showThumbnails
        }
    }
}

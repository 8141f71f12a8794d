package se.quaterio.delaexplorer.explorer

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import se.quaterio.delaexplorer.ui.theme.Glacier
import se.quaterio.delaexplorer.ui.theme.Muted
import se.quaterio.delaexplorer.ui.theme.NeonLavender
import se.quaterio.delaexplorer.ui.theme.PureWhite
import se.quaterio.delaexplorer.ui.theme.VoidBlack

@Composable
internal fun StatsRow(stats: FolderStats) {
    Text(
        text = "${stats.folderCount} folders · ${stats.fileCount} files · ${formatBytes(stats.totalFileBytes)}" +
            " · Free ${formatStorageGb(stats.freeStorageBytes)} of ${formatStorageGb(stats.totalStorageBytes)}",
        style = MaterialTheme.typography.bodyMedium,
        color = PureWhite,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

/**
 * One chip per favorite, named by its last path segment; a long press asks to unpin it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FavoritesRow(
    favorites: Set<String>,
    onOpenFavorite: (String) -> Unit,
    onUnpinFavorite: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        favorites.sorted().forEach { favorite ->
            Text(
                text = "★ ${Uri.parse(favorite).lastPathSegment ?: favorite}",
                color = VoidBlack,
                modifier = Modifier
                    .background(NeonLavender, RoundedCornerShape(16.dp))
                    .combinedClickable(onClick = { onOpenFavorite(favorite) }, onLongClick = { onUnpinFavorite(favorite) })
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
internal fun EmptyFolderState(searching: Boolean, modifier: Modifier) {
    Text(
        text = if (searching) "No items match your search." else "This folder is empty.",
        color = PureWhite,
        modifier = modifier,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ExplorerRow(
    item: ExplorerItem,
    selected: Boolean,
    selectionMode: Boolean,
    showThumbnails: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onOpenDetails: (ExplorerItem) -> Unit,
    onOpenActions: (ExplorerItem) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .itemSurface(selected, selectionMode, onClick, onLongClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemMark(item, showThumbnails)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(text = item.name, color = PureWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!item.isDirectory) {
                Text(text = fileFacts(item), color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        ItemControls(item, onOpenDetails, onOpenActions)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ExplorerTile(
    item: ExplorerItem,
    selected: Boolean,
    selectionMode: Boolean,
    showThumbnails: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onOpenDetails: (ExplorerItem) -> Unit,
    onOpenActions: (ExplorerItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .itemSurface(selected, selectionMode, onClick, onLongClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ItemMark(item, showThumbnails)
        Text(text = item.name, color = PureWhite, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (!item.isDirectory) {
            Text(text = formatBytes(item.sizeBytes), color = Muted, style = MaterialTheme.typography.bodyMedium)
        }
        Row { ItemControls(item, onOpenDetails, onOpenActions) }
    }
}

/**
 * Selected items get a lavender tint and a selected state for accessibility services.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Modifier.itemSurface(
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
): Modifier {
    val color = when {
        selected -> NeonLavender.copy(alpha = 0.4f)
        selectionMode -> MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
    }
    return this
        .background(color, RoundedCornerShape(12.dp))
        .semantics { this.selected = selected }
        .combinedClickable(onClick = onClick, onLongClick = onLongClick)
}

/**
 * With thumbnails on, an image shows a small decoded copy of itself in place of its mark.
 */
@Composable
private fun ItemMark(item: ExplorerItem, showThumbnails: Boolean) {
    val modifier = Modifier.size(40.dp)
    val thumbnail = if (showThumbnails && item.mimeType?.startsWith("image/") == true) rememberDecodedImage(item.uri, maxSide = 96) else null
    if (thumbnail != null) {
        Image(bitmap = thumbnail, contentDescription = "Thumbnail of ${item.name}", modifier = modifier)
        return
    }
    Box(
        modifier = modifier.background(if (item.isDirectory) Glacier else Muted, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = if (item.isDirectory) "DIR" else "FILE", color = VoidBlack, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun ItemControls(
    item: ExplorerItem,
    onOpenDetails: (ExplorerItem) -> Unit,
    onOpenActions: (ExplorerItem) -> Unit,
) {
    IconButton(onClick = { onOpenDetails(item) }, modifier = Modifier.size(36.dp)) {
        Icon(Icons.Filled.Info, contentDescription = "Details of ${item.name}", tint = PureWhite)
    }
    IconButton(onClick = { onOpenActions(item) }, modifier = Modifier.size(36.dp)) {
        Icon(Icons.Filled.MoreVert, contentDescription = "Actions for ${item.name}", tint = PureWhite)
    }
}

private fun fileFacts(item: ExplorerItem): String = "${formatBytes(item.sizeBytes)} · ${formatModified(item.modifiedMillis)}"

internal fun formatModified(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(millis))

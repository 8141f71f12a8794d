package se.quaterio.delaexplorer.explorer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import se.quaterio.delaexplorer.ui.theme.PureWhite

/**
 * The bottom bar while items are selected. Rename needs exactly one selected item.
 */
@Composable
internal fun SelectionBar(
    selectedCount: Int,
    isSingleSelection: Boolean,
    onExitSelection: () -> Unit,
    onRenameSelection: () -> Unit,
    onDeleteSelection: () -> Unit,
    barColor: Color,
) {
    BottomBarRow(barColor) {
        Text(text = "$selectedCount selected", modifier = Modifier.padding(horizontal = 8.dp))
        BarButton("Exit", onExitSelection)
        BarButton("Rename", onRenameSelection, enabled = isSingleSelection)
        BarButton("Delete", onDeleteSelection)
    }
}

/**
 * The bottom bar with the current folder's actions; it scrolls sideways when they do not fit.
 */
@Composable
internal fun FolderActionsBar(
    onCreateFolder: () -> Unit,
    onRefresh: () -> Unit,
    onNavigateHome: () -> Unit,
    canNavigateBack: Boolean,
    onNavigateBack: () -> Unit,
    canNavigateForward: Boolean,
    onNavigateForward: () -> Unit,
    isCurrentFolderPinned: Boolean,
    onToggleFavorite: () -> Unit,
    onShowProperties: () -> Unit,
    onRequestStorageAccess: () -> Unit,
    onMakeAllFilesVisible: () -> Unit,
    onRevokeAllFilesVisible: () -> Unit,
    onAnalyze: () -> Unit,
    canUndo: Boolean,
    onUndoLastDelete: () -> Unit,
    showThumbnails: Boolean,
    onToggleShowThumbnails: () -> Unit,
    onCycleColorPalette: () -> Unit,
    barColor: Color,
) {
    BottomBarRow(barColor) {
        BarButton("Back", onNavigateBack, enabled = canNavigateBack)
        BarButton("Forward", onNavigateForward, enabled = canNavigateForward)
        BarButton("Home", onNavigateHome)
        BarButton("New folder", onCreateFolder)
        BarButton("Refresh", onRefresh)
        BarButton(if (isCurrentFolderPinned) "Unpin" else "Pin", onToggleFavorite)
        BarButton("Undo delete", onUndoLastDelete, enabled = canUndo)
        BarButton(if (showThumbnails) "Thumbnails: on" else "Thumbnails: off", onToggleShowThumbnails)
        BarButton("Properties", onShowProperties)
        BarButton("Analyze", onAnalyze)
        BarButton("All files access", onRequestStorageAccess)
        BarButton("Pick storage tree", onMakeAllFilesVisible)
        BarButton("Revoke tree access", onRevokeAllFilesVisible)
        BarButton("Colors", onCycleColorPalette)
    }
}

@Composable
private fun BottomBarRow(barColor: Color, content: @Composable RowScope.() -> Unit) {
    Surface(color = barColor, contentColor = PureWhite) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
internal fun BarButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(onClick = onClick, enabled = enabled) {
        Text(text = label)
    }
}

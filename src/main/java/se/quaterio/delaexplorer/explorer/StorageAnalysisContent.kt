/*
 * Draws a storage analysis panel in Compose from three pieces of state that the caller owns and
 * updates. The panel has a title row with a dismiss button and, below it, one of three bodies: a
 * progress spinner, an error message, or a scrollable report. The loading flag picks the body
 * first. Otherwise the analysis value decides between the error text and the report. Because the
 * composable reads these MutableState values, it recomposes whenever the caller changes them, so
 * the caller only has to set loading, analysis and errorMessage to move the panel between states.
 */
package se.quaterio.delaexplorer.explorer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the state references rather than copies, so writes made elsewhere to loading, analysis or
 * errorMessage show up here on the next recomposition; onDismiss is only passed to the close
 * button.
 */
internal class StorageAnalysisContent(
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val analysis: MutableState<StorageAnalysis?>,
    private val errorMessage: MutableState<String?>
) {
    /**
     * Lets an instance be called like a composable function, as content(), inside a Compose scope.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "analyze",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = onDismiss) {
                    Text(text = "stäng")
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Branch order matters: while loading is true, the spinner shows even if an older
            // analysis or error is still set.
            when {
                loading.value -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // A null analysis after loading ends is treated as failure; a null errorMessage
                // falls back to the fixed text "Analyze failed.".
                analysis.value == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = errorMessage.value ?: "Analyze failed.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                else -> {
                    // The scroll position is remembered only while this branch stays in
                    // composition, so going back to loading and returning starts again at the top.
                    val scroll = rememberScrollState()
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scroll),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Path: ${analysis.value!!.rootPath}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Device totals go through formatStorageGb, while per-category, per-file
                        // and per-folder sizes below use formatBytes.
                        Text(
                            text = "Device: Free ${formatStorageGb(analysis.value!!.freeBytes)} / Used ${
                                formatStorageGb(
                                    analysis.value!!.usedBytes
                                )
                            } / Total ${
                                formatStorageGb(analysis.value!!.totalBytes)
                            }",
                            style = MaterialTheme.typography.bodyMedium
                        )

                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "By file type",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Each entry is destructured into a name and a byte size and shown in
                        // iteration order; unlike the two lists below, there is no empty-case
                        // text, so an empty collection leaves just the heading.
                        analysis.value!!.categorySizes.forEach { (categoryName, sizeBytes) ->
                            Text(
                                text = "• $categoryName: ${formatBytes(sizeBytes)}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }

                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "3 largest files",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The heading text is fixed, but the list shows every entry largestFiles
                        // holds, in its own order.
                        if (analysis.value!!.largestFiles.isEmpty()) {
                            Text(text = "No files found.", style = MaterialTheme.typography.bodyMedium)
                        } else {
                            // The zero-based index is shifted for display, so the first entry
                            // reads like "1. /some/path (size)".
                            analysis.value!!.largestFiles.forEachIndexed { index, entry ->
                                Text(
                                    text = "${index + 1}. ${entry.path} (${
                                        formatBytes(
                                            entry.sizeBytes
                                        )
                                    })",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "Folder sizes",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Folders appear in the order folderSizes supplies them, with a
                        // placeholder line when the list is empty.
                        if (analysis.value!!.folderSizes.isEmpty()) {
                            Text(text = "No folders found.", style = MaterialTheme.typography.bodyMedium)
                        } else {
                            analysis.value!!.folderSizes.forEach { folder ->
                                Text(
                                    text = "• ${folder.name}: ${formatBytes(folder.sizeBytes)}",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                        // Leaves bottom padding inside the scrolling column, so the last line does
                        // not sit at the edge when scrolled to the end.
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

/*
 * Shows images, videos and audio from the explorer in dialogs, and builds the prompt and intent
 * that hand an APK to the installer. Each player keeps its own index, starting at the playlist
 * state's start index. PlaylistControls moves that index within the list's bounds, and
 * recomposition then shows the current item. Images are decoded through rememberDecodedImage,
 * which samples large files down and reads them on the IO dispatcher. The video dialog changes the
 * host activity's orientation and system bars while it is shown, and the audio dialog creates one
 * MediaPlayer per track.
 */
package se.quaterio.delaexplorer.explorer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import se.quaterio.delaexplorer.ui.theme.PureWhite
import se.quaterio.delaexplorer.ui.theme.VoidBlack

/**
 * One image at a time, scaled down to fit the screen, with its position in the folder's images.
 */
@Composable
internal fun ImageSlideshowDialog(state: ImageSlideshowState, onClose: () -> Unit) {
    // Keyed on state, so a new playlist restarts at its own start index instead of keeping the old
    // position.
    var index by remember(state) { mutableIntStateOf(state.startIndex) }
    val item = state.images[index]
    FullScreenDialog(onClose) {
        Text(text = item.name, modifier = Modifier.padding(12.dp))
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Nothing is drawn until the first decode finishes, or when the image can't be read.
            rememberDecodedImage(item.uri, maxSide = 2048)?.let { Image(bitmap = it, contentDescription = item.name) }
        }
        PlaylistControls(index, state.images.size, { index = it }, onClose)
    }
}

/**
 * Plays in a VideoView in landscape with the system bars hidden; both come back on close.
 */
@Composable
internal fun VideoPlayerDialog(state: VideoPlaylistState, onClose: () -> Unit) {
    var index by remember(state) { mutableIntStateOf(state.startIndex) }
    val item = state.videos[index]
    val activity = LocalContext.current as? Activity
    // Keyed on activity, so the orientation is saved and forced once per dialog, not on each track
    // change. If the context is not an Activity, nothing changes and UNSPECIFIED is passed on.
    DisposableEffect(activity) {
        val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.let { host ->
            host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowInsetsControllerCompat(host.window, host.window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
        // Whatever this returns becomes the effect's dispose result, so it decides what runs when
        // the dialog leaves composition.
        OrientationRestoreEffect(activity, originalOrientation)
    }
    FullScreenDialog(onClose) {
        Text(text = item.name, modifier = Modifier.padding(12.dp))
        // The same VideoView is pointed at the current item's uri and started again after a track
        // change. On completion it steps to the next video and stays on the last one.
        AndroidView(
            factory = { VideoView(it) },
            update = { view ->
                view.setOnCompletionListener { if (index < state.videos.lastIndex) index += 1 }
                view.setVideoURI(item.uri)
                view.start()
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        PlaylistControls(index, state.videos.size, { index = it }, onClose)
    }
}

/**
 * Plays with MediaPlayer and goes on to the next track when one ends; each track's player is
 * released when the track changes or the dialog closes.
 */
@Composable
internal fun AudioPlayerDialog(state: AudioPlaylistState, onClose: () -> Unit) {
    var index by remember(state) { mutableIntStateOf(state.startIndex) }
    val item = state.audios[index]
    val context = LocalContext.current
    // Keyed on the uri, so changing track makes a fresh player. The effect below is keyed on that
    // player, so the old player is released before the new one is prepared.
    val player = remember(item.uri) { MediaPlayer() }
    var playing by remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        // A failure in setDataSource, prepare or start leaves playing false instead of throwing.
        playing = runCatching {
            player.setDataSource(context, item.uri)
            player.prepare()
            player.start()
        }.isSuccess
        // At a track's end this advances index, which swaps in a new player; after the last track
        // it only turns the button back to Play.
        player.setOnCompletionListener { if (index < state.audios.lastIndex) index += 1 else playing = false }
        onDispose { player.release() }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(text = item.name) },
        text = {
            Column {
                PlaylistControls(index, state.audios.size, { index = it }, onClose)
                BarButton(if (playing) "Pause" else "Play", {
                    // playing flips only if pause or start returns without throwing.
                    runCatching { if (playing) player.pause() else player.start() }.onSuccess { playing = !playing }
                })
            }
        },
        confirmButton = {},
    )
}

/**
 * Asks before handing the APK to the system installer through the app's FileProvider.
 */
@Composable
internal fun ApkInstallDialog(item: ExplorerItem, mode: ApkInstallMode, onClose: () -> Unit) {
    val context = LocalContext.current
    val verb = if (mode == ApkInstallMode.UPDATE) "Update" else "Install"
    ConfirmDialog("$verb ${item.name}?", verb, {
        onClose()
        context.startActivity(apkInstallIntent(context, item))
    }, onClose)
}

internal fun apkInstallIntent(context: Context, item: ExplorerItem): Intent {
    // A file uri with a path becomes a content uri from the app's FileProvider, whose authority is
    // the package name plus .fileprovider. Any other uri is passed on as it is, and the read grant
    // below lets the installer open it.
    val uri = item.uri.path?.takeIf { item.uri.scheme == "file" }
        ?.let { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(it)) }
        ?: item.uri
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, APK_MIME_TYPE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

@Composable
internal fun FullScreenDialog(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform width lets the surface cover the whole screen. Callers give their
    // middle area weight(1f) so it fills the height between title and controls.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = VoidBlack, contentColor = PureWhite) {
            Column(modifier = Modifier.fillMaxSize(), content = content)
        }
    }
}

@Composable
private fun PlaylistControls(index: Int, count: Int, onIndex: (Int) -> Unit, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With index 0 and count 2, the label reads 1 / 2, Previous is disabled and Next goes to
        // 1, after which Next is disabled. This keeps callers' indexes in range.
        BarButton("Previous", { onIndex(index - 1) }, enabled = index > 0)
        Text(text = "${index + 1} / $count")
        BarButton("Next", { onIndex(index + 1) }, enabled = index < count - 1)
        BarButton("Close", onClose)
    }
}

/**
 * Decodes off the main thread, sampled down so the longer side stays near maxSide; null until
 * decoded, and when the image can't be read.
 */
@Composable
internal fun rememberDecodedImage(uri: Uri, maxSide: Int): ImageBitmap? {
    val context = LocalContext.current
    val image by produceState<ImageBitmap?>(null, uri) {
        value = loadOffMainThread {
            runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                var sampleSize = 1
                // Doubles the sample size while one more halving would still leave the longer side
                // at or above maxSide. For 5000x3000 with maxSide 2048, 5000/2 = 2500 qualifies,
                // giving 2, and 5000/4 = 1250 does not, so the image decodes at about 2500x1500.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) {
                    sampleSize *= 2
                }
                val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                // The stream is opened again because the bounds pass consumed it. A null stream, a
                // failed decode or any caught exception gives null.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            }.getOrNull()?.asImageBitmap()
        }
    }
    return image
}

/**
 * Runs block on Dispatchers.IO and returns on the main thread, where the caller writes Compose
 * state; a test's unconfined effect dispatcher would otherwise go on in the IO thread.
 */
internal suspend fun <T> loadOffMainThread(block: () -> T): T =
    withContext(Dispatchers.Main) { withContext(Dispatchers.IO) { block() } }

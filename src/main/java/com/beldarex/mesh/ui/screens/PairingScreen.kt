/*
 * Builds the pairing screen, where two devices exchange pairing codes by QR. PairingScreen keeps
 * the chosen mode and any scan error, and switches between a pane that shows our own code and a
 * pane that scans the peer's code. The show pane encodes the view model's pairing URI into a
 * bitmap on a background dispatcher. The scan pane gates on the camera permission, then binds a
 * CameraX preview and image analysis whose decoded strings come back up to PairingScreen's
 * callback. That callback asks the view model to pair and either records an error or posts
 * navigation to the main thread.
 */
package com.beldarex.mesh.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.pairing.QrEncoder
import com.beldarex.mesh.pairing.QrPairingAnalyzer
import com.beldarex.mesh.pairing.toImageBitmap
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pairing screen. Two modes:
 *  - **Show my code:** renders a QR bitmap ([QrEncoder]) of
 *    [MeshViewModel.myPairingCode] for the peer to scan, plus the display name
 *    and a short peer-ID prefix beneath it.
 *  - **Scan a code:** CameraX preview + [QrPairingAnalyzer] on the peer's QR.
 *    The scanned string is handed to [MeshViewModel.pairWith]; on success the
 *    resulting peer ID is passed to [onPaired].
 */
@Composable
fun PairingScreen(
    viewModel: MeshViewModel,
    onPaired: (peerId: String) -> Unit,
) {
    // Collected with the lifecycle, so a new identity recomposes the screen and re-keys myCode
    // below.
    val identity by viewModel.localIdentity.collectAsStateWithLifecycle()
    // Captured here so the scan callback, which runs off the main thread, has a way to hop back to
    // it.
    val mainExecutor = ContextCompat.getMainExecutor(LocalContext.current)

    // Held with remember, so the mode starts at SHOW again if the composition is recreated.
    var mode by remember { mutableStateOf(PairingMode.SHOW) }
    // Null means no message is shown; it is set when pairWith returns null and cleared by the Scan
    // chip.
    var scanError by remember { mutableStateOf<String?>(null) }

    // The pairing URI changes when our identity does; key the QR render on it.
    val myCode = remember(identity.peerId, identity.displayName) { viewModel.myPairingCode() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Text("\uD83D\uDD17 Pair by QR", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = mode == PairingMode.SHOW,
                onClick = { mode = PairingMode.SHOW },
                label = { Text("Show my code") },
            )
            // Tapping Scan clears an earlier failure, even when Scan is already selected, so the
            // user can retry with a blank message.
            FilterChip(
                selected = mode == PairingMode.SCAN,
                onClick = { mode = PairingMode.SCAN; scanError = null },
                label = { Text("Scan a code") },
            )
        }

        Spacer(Modifier.height(16.dp))

        // Leaving SCAN removes CameraPreview from composition, which unbinds the camera and shuts
        // its executor; re-entering builds a fresh analyzer and thread.
        when (mode) {
            PairingMode.SHOW -> ShowCodePane(myCode, identity.displayName)
            PairingMode.SCAN -> ScanPane(
                message = scanError,
                // Runs on the analysis thread; the result goes back to the analyzer.
                onScanned = { uri ->
                    val peerId = viewModel.pairWith(uri)
                    if (peerId == null) {
                        // The message stays until the Scan chip is tapped again; the lambda then
                        // returns false, and returns true only when a peer ID came back.
                        scanError = "That code isn't a valid BeldaRex pairing code."
                    } else {
                        // Navigation belongs on the main thread.
                        mainExecutor.execute { onPaired(peerId) }
                    }
                    peerId != null
                },
            )
        }
    }
}

/** Renders our own pairing URI as an on-device QR [Image] plus readable text. */
@Composable
private fun ShowCodePane(uri: String, displayName: String) {
    // Render the QR bitmap off the composition hot path; show a
    // placeholder text until it's ready rather than blocking layout.
    val qrBitmap by produceState<ImageBitmap?>(initialValue = null, uri) {
        // Keyed on uri, so a new pairing URI cancels any encode still running and starts another
        // one.
        value = withContext(Dispatchers.Default) {
            // Any exception from encoding becomes null, which leaves the placeholder text showing
            // instead of crashing composition.
            runCatching { QrEncoder.encode(uri).toImageBitmap() }.getOrNull()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Have the other person scan this",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))

        val bmp = qrBitmap
        // Null covers both "still encoding" and "encoding failed"; the UI cannot tell them apart.
        if (bmp == null) {
            Text("Preparing code\u2026", style = MaterialTheme.typography.bodySmall)
        } else {
            // A square 82% of the width; the white background is clipped to the same rounded
            // corners and drawn behind the bitmap.
            Image(
                bitmap = bmp,
                contentDescription = "Your BeldaRex pairing code",
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
            )
        }

        Spacer(Modifier.height(12.dp))
        Text(displayName, style = MaterialTheme.typography.titleMedium)
        // The ID line below is cut from the URI: for "x?id=0123456789abcdefXY&n=A" it shows "ID
        // 0123456789abcdef…". Without "id=" or "&", the whole remaining string is used before
        // taking 16 characters.
        Spacer(Modifier.height(4.dp))
        // Short, readable peer-ID prefix.
        Text(
            "ID ${uri.substringAfter("id=").substringBefore('&').take(16)}\u2026",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** CameraX QR scanner with a runtime [Manifest.permission.CAMERA] gate. */
@Composable
private fun ScanPane(
    message: String?,
    onScanned: (String) -> Boolean,
) {
    val context = LocalContext.current
    // Checked once at first composition; later changes arrive only through the launcher result.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Only changes the wording, so the prompt reads differently after a denial.
    var permissionAsked by remember { mutableStateOf(false) }

    // The button stays visible after a denial, so the request can be launched again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            hasCameraPermission = granted
            permissionAsked = true
        },
    )

    if (!hasCameraPermission) {
        // Gate the whole pane behind the camera permission.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (permissionAsked)
                    "Camera permission is needed to scan a pairing code."
                else
                    "Allow camera access to scan a pairing code.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                Text("Allow camera")
            }
        }
        // Returning early means CameraPreview is never composed, and the camera is never bound
        // without permission.
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Point the camera at the other person's code",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // The scan callback passes straight through, so its Boolean result reaches the analyzer
        // unchanged.
        CameraPreview(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp)),
            onPairingCode = onScanned,
        )
        // The error sits under the live preview while scanning continues.
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * CameraX [PreviewView] hooked to a [QrPairingAnalyzer] via [ImageAnalysis].
 * Binds to the screen's [LifecycleOwner]; on dispose unbinds the camera and
 * tears down the analysis executor.
 */
@Composable
private fun CameraPreview(
    modifier: Modifier = Modifier,
    onPairingCode: (String) -> Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Stable across recompositions.
    val previewView = remember { PreviewView(context) }
    // Remembered without a key, so the analyzer keeps the callback from the first composition of
    // this pane.
    val analyzer = remember { QrPairingAnalyzer(onPairingCode) }
    // A single thread, so frames are analyzed one at a time; it is shut down in onDispose.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    // Keyed on the lifecycle owner: a new owner disposes this binding and runs the setup again.
    DisposableEffect(lifecycleOwner) {
        // If getInstance throws, future is null, no listener is added and the preview stays blank.
        val future = runCatching { ProcessCameraProvider.getInstance(context) }.getOrNull()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // The listener runs on the main thread once the provider is ready; CameraX expects binding
        // calls there.
        future?.addListener({
            // Any failure while building or binding the use cases is swallowed, leaving an empty
            // preview.
            runCatching {
                val cameraProvider = future.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so the single thread
                // never builds a backlog; 1280×720 is a target, and CameraX picks a close
                // supported size.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetResolution(Size(1280, 720))
                    .build()
                    .also { it.setAnalyzer(analysisExecutor, analyzer) }

                // The provider is process-wide, so use cases left by an earlier binding are
                // released before binding anew.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis,
                )
            }
        }, mainExecutor)

        onDispose {
            // get() waits for the provider if it is not ready yet; errors are ignored, and a null
            // future skips the call.
            runCatching { future?.get()?.unbindAll() }
            // shutdown refuses new frames but lets an analysis already running finish.
            analysisExecutor.shutdown()
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory hands back the remembered view, the same one whose surfaceProvider was given
        // to Preview.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

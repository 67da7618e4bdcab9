/*
 * Turns a picked image into a downscaled, upright JPEG in Base64 for an order form, and fetches an
 * order's photo back from the server. The cargo form calls encode with a content Uri and stores
 * the text in photo_base64. The summary view calls load off the main thread and shows the
 * resulting bitmap. Both composables hold the picture only in remembered state, and any failure
 * ends in no picture or an error line.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object CargoPhotos {
    /**
     * One shared client for all photo downloads, so a slow server fails within 10 s to connect or
     * 15 s to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun encode(context: Context, uri: Uri): String {
        val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the image size; the require throws when no positive size could
        // be read.
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, dimensions) }
        require(dimensions.outWidth > 0 && dimensions.outHeight > 0)
        // Halve the sample size until both sides fit within 1280 px
        var sample = 1
        // For a 4000×3000 image the sample goes 1, 2, 4, giving about 1000×750.
        while (dimensions.outWidth / sample > 1280 || dimensions.outHeight / sample > 1280) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("image")
        // A third opening of the Uri reads the EXIF orientation; any failure falls back to normal,
        // so the picture is kept unrotated.
        val orientation = runCatching {
            context.contentResolver.openInputStream(uri)!!
                .use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val rotated = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
            }
        }.let { Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, it, true) }
        // With an identity matrix, createBitmap can return the same object, so the decoded bitmap
        // is recycled only when a new one was made.
        if (rotated != bitmap) bitmap.recycle()
        try {
            var quality = 85
            var bytes: ByteArray
            // Quality steps 85, 75, 65, 55, 45, 35, 25, which is at most seven tries, and stops at
            // the first result of 450,000 bytes or less.
            do {
                bytes = ByteArrayOutputStream().use { out ->
                    rotated.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    out.toByteArray()
                }
                quality -= 10
            } while (bytes.size > 450_000 && quality >= 25)
            // If even quality 25 is too large, this throws, and the finally block still recycles
            // the bitmap.
            require(bytes.size <= 450_000)
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            rotated.recycle()
        }
    }

    fun load(path: String, token: String): Bitmap? {
        // matches needs the whole string, so only a path of exactly this shape, such as
        // /api/cargo/orders/42/photo/, is fetched.
        require(Regex("/api/cargo/orders/[0-9]+/photo/").matches(path))
        val request = Request.Builder()
            .url("${ApiClient.onThisMachine("https://cargo.example/").trimEnd('/')}$path")
            .header("Authorization", authorization(token))
            .header("X-Tenant", "pelnenex-demo")
            .build()
        // execute blocks, so callers must run this off the main thread; the early returns inside
        // use still close the response.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val bytes = response.body?.bytes() ?: return null
            // Bodies over 2,000,000 bytes throw instead of being decoded; decodeByteArray yields
            // null for data it cannot decode.
            require(bytes.size <= 2_000_000)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}

/** The load of a cargo order; [showPhoto] also fetches its photo from the server. */
@Composable
fun CargoSummary(cargo: CargoSpecs, compact: Boolean = false, token: String, showPhoto: Boolean = false) {
    // Keyed by the photo URL, so a new URL drops the old bitmap before the new one arrives.
    var photo by remember(cargo.photo_url) { mutableStateOf<Bitmap?>(null) }
    if (showPhoto) LaunchedEffect(cargo.photo_url, token) {
        // Any network, size or path failure is caught and leaves the photo null, so the summary
        // shows text only.
        photo = cargo.photo_url?.let { path -> runCatching { withContext(Dispatchers.IO) { CargoPhotos.load(path, token) } }.getOrNull() }
    }
    Column(Modifier.padding(vertical = if (compact) 4.dp else 8.dp)) {
        Text("بار: ${cargo.description.ifBlank { "—" }}", fontSize = if (compact) 12.sp else 14.sp)
        cargo.weight_kg?.let { Text("وزن تقریبی: ${toPersianDigits(it.toString())} کیلوگرم", fontSize = 12.sp) }
        photo?.let { Image(it.asImageBitmap(), "عکس بار", Modifier.fillMaxWidth().height(140.dp)) }
    }
}

/** The cargo form: weight, description and an optional photo of the load. */
@Composable
fun CargoSelection(cargo: CargoSpecs, onChange: (CargoSpecs) -> Unit, enabled: Boolean) {
    val context = LocalContext.current
    var photoError by remember { mutableStateOf<String?>(null) }
    // If encoding fails, the earlier photo_base64 stays on the cargo and only the error text
    // changes; a cancelled pick (null Uri) does nothing.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { CargoPhotos.encode(context, uri) }
            .onSuccess { photoError = null; onChange(cargo.copy(photo_base64 = it)) }
            .onFailure { photoError = "عکس خوانده نشد؛ عکس دیگری انتخاب کنید." }
    }
    Column(Modifier.fillMaxWidth()) {
        // Non-digits are dropped and five digits are kept, so "12a34567" becomes 12345; an empty
        // field becomes null.
        OutlinedTextField(cargo.weight_kg?.toString().orEmpty(), { text -> onChange(cargo.copy(weight_kg = text.filter(Char::isDigit).take(5).toIntOrNull())) },
            Modifier.fillMaxWidth(), enabled, label = { Text("وزن تقریبی (کیلوگرم)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // The description is cut at 200 characters on every edit.
        OutlinedTextField(cargo.description, { onChange(cargo.copy(description = it.take(200))) }, Modifier.fillMaxWidth(), enabled, label = { Text("شرح بار") })
        TextButton(onClick = { pickPhoto.launch("image/*") }, enabled = enabled) { Text(if (cargo.photo_base64 != null) "عکس بار انتخاب شد" else "افزودن عکس بار") }
        photoError?.let { Text(it, fontSize = 12.sp) }
    }
}

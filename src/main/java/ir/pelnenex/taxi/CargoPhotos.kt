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

import okhttp3.OkHttpClient
import okhttp3.Request

object CargoPhotos {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun encode(context: Context, uri: Uri): String {
        // This pass reads only the bounds, so no pixels are allocated. The require rejects streams
        // that yield no size.
        val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, dimensions) }
        require(dimensions.outWidth > 0 && dimensions.outHeight > 0)
        // Halve the sample size until both sides fit within 1280 px
        var sample = 1
        // For example, 4000x3000 gives sample 4 and decodes at about 1000x750.
        while (dimensions.outWidth / sample > 1280 || dimensions.outHeight / sample > 1280) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("image")
        // EXIF is read from a third stream. Any failure, including a null stream, falls back to
        // normal orientation.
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
        // createBitmap can return the source itself for an identity matrix, so the source is
        // recycled only when it differs.
        if (rotated != bitmap) bitmap.recycle()
        try {
            var quality = 85
            var bytes: ByteArray
            do {
                bytes = ByteArrayOutputStream().use { out ->
                    rotated.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    out.toByteArray()
                }
                quality -= 10
            } while (bytes.size > 450_000 && quality >= 25)
            require(bytes.size <= 450_000)
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            rotated.recycle()
        }
    }

    fun load(path: String, token: String): Bitmap? {
        // The whole path must match, so only numeric order ids with a trailing slash are
        // requested.
        require(Regex("/api/cargo/orders/[0-9]+/photo/").matches(path))
        val request = Request.Builder()
            .url("${"https://cargo.example/".trimEnd('/')}$path")
            .header("Authorization", authorization(token))
            .header("X-Tenant", "pelnenex-demo")
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val bytes = response.body?.bytes() ?: return null
            // Bodies over 2,000,000 bytes throw rather than return null.
            require(bytes.size <= 2_000_000)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}

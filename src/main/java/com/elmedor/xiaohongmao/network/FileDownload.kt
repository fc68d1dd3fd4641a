package com.elmedor.xiaohongmao.network

import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/** Stream videoUrl to destFile, reporting progress. Returns false on HTTP error or exception. */
internal class FileDownload(
    private val videoUrl: String,
    private val client: ApiClient,
    private val destFile: File,
    private val onProgress: (downloaded: Long, total: Long) -> Unit
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            val req = Request.Builder()
                .url(videoUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
                .addHeader("Referer", "https://channels.weixin.qq.com/")
                .build()

            val resp = client.http.newCall(req).execute()
            if (!resp.isSuccessful) {
                resp.close()
                client.showToast("\u2717 \u4e0b\u8f7d\u5931\u8d25 HTTP ${resp.code}")
                return false
            }

            // contentLength is -1 when the length is unknown or there is no body, so onProgress
            // can receive total = -1 and must handle an unknown size.
            val total = resp.body?.contentLength() ?: -1L

            resp.body?.byteStream()?.use { inputStream ->
                destFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    var read: Int
                    // read returns -1 only at end of stream, so the loop copies every chunk until
                    // then.
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                        downloaded += read
                        // This runs once per read of up to 64 KiB, so a 1 MiB file reports
                        // progress at least 16 times.
                        onProgress(downloaded, total)
                    }
                }
            }

            // A null body skips the copy entirely but still returns true.
            true
        } catch (e: Exception) {
            client.showToast("\u2717 \u5f02\u5e38: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }
}

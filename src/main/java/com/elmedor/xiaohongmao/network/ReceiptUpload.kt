package com.elmedor.xiaohongmao.network

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload a receipt image for the chosen plan. */
internal class ReceiptUpload(
    private val mimeType: String,
    private val months: Int,
    private val imageBytes: ByteArray,
    private val client: ApiClient
) : suspend (CoroutineScope) -> Pair<Boolean, String> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, String> {
        return try {
            // Any MIME type containing "png" is named receipt.png. Every other type, webp
            // included, gets a .jpg name while keeping its own content type.
            val ext = if (mimeType.contains("png")) "png" else "jpg"
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("plan", months.toString())
                .addFormDataPart("receipt", "receipt.$ext", imageBytes.toRequestBody(mimeType.toMediaType()))
                .build()
            val resp = client.http.newCall(client.req("${client.base()}/api/payment/submit", client.sid()).post(body).build()).execute()
            // A null body returns a failure pair straight out of invoke, so no JSON parsing is
            // attempted.
            val j = client.gson.fromJson(resp.body?.string() ?: return false to "无响应", JsonObject::class.java)
            // Success requires ok to be exactly true. A missing or false ok returns the server's
            // error, or a default message.
            if (j["ok"]?.asBoolean == true) true to ""
            else false to (j["error"]?.asString ?: "提交失败")
        } catch (e: Exception) { false to (e.message ?: "异常") }
    }
}

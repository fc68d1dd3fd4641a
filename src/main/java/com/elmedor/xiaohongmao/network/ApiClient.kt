/*
 * Wraps the app's calls to a configured HTTP server. Each public method runs on Dispatchers.IO,
 * builds an OkHttp request, parses the JSON reply with Gson into a JsonObject, and maps it to a
 * Boolean, pair, triple, data class, string or null. Most methods read the server address and
 * session from PrefsStore flows through base() and sid() on every call, and req() attaches the
 * session as the Cookie header, so the authenticated endpoints depend on a session already saved
 * in prefs. Most methods catch exceptions and return default values instead of throwing. One
 * OkHttpClient and one Gson instance serve all calls.
 */
package com.elmedor.xiaohongmao.network

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.data.PrefsStore
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shared UTF-8 JSON media type for the bodies built from Gson strings; submitCardOrder uses its
 * own without a charset.
 */
private val JSON_MT = "application/json; charset=utf-8".toMediaType()

/**
 * Each public method switches to Dispatchers.IO before its blocking execute() call, so callers can
 * invoke them from any coroutine.
 */
class ApiClient(private val prefs: PrefsStore) {

    internal val gson = Gson()
    // Bound to the main looper so showToast can be called from IO threads, since a Toast has to be
    // shown on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    internal fun showToast(msg: String) {
        mainHandler.post { Toast.makeText(App.instance, msg, Toast.LENGTH_LONG).show() }
    }

    // A connection attempt gives up after 15 s, while reads and writes allow 60 s each, which also
    // limits how long reading a stalled response body can block.
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Reads the current server URL once per call from the preference flow, so a changed address
    // takes effect on the next request.
    internal suspend fun base(): String = prefs.serverUrl.first().trimEnd(*charArrayOf())
    // The session is read the same way and is sent exactly as stored.
    internal suspend fun sid(): String = prefs.session.first()

    // Returns an unbuilt builder so each caller can choose get() or post(); the session value
    // becomes the whole Cookie header.
    internal fun req(url: String, sid: String) =
        Request.Builder().url(url).addHeader("Cookie", "" + sid)

    // Uses the server argument rather than base() and sends no Cookie header; the cookie it
    // returns is not stored here.
    suspend fun login(server: String, username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            val body = gson.toJson(mapOf("username" to username, "password" to password))
                .toRequestBody(JSON_MT)
            val r = Request.Builder()
                .url("${server.trimEnd(*charArrayOf())}/api/login")
                .post(body).build()
            try {
                val resp = http.newCall(r).execute()
                // An empty body gives ok = false with an empty error; only IOException is caught
                // here, while the other methods catch Exception.
                val json = gson.fromJson(
                    resp.body?.string() ?: return@withContext LoginResult(false, ""),
                    JsonObject::class.java
                )
                // When the flag is false, the server's error text (or an empty string) becomes the
                // result's error.
                if (!json[""].asBoolean) return@withContext LoginResult(false, json["error"]?.asString ?: "")
                // Picks a Set-Cookie header value and keeps only the part before the first ';',
                // which drops attributes such as Path; with no Set-Cookie header the cookie is
                // empty.
                val cookie = resp.headers("Set-Cookie")
                    .firstOrNull { it.startsWith("") }
                    ?.substringAfter("")
                    ?.substringBefore(";") ?: ""
                // Profile fields missing from the reply default to empty or false and do not fail
                // the login.
                LoginResult(
                    ok = true,
                    cookie = cookie,
                    username = json["username"]?.asString ?: "",
                    isAdmin = json["is_admin"]?.asBoolean ?: false,
                    isPremium = json["is_premium"]?.asBoolean ?: false,
                    hasPending = json["has_pending"]?.asBoolean ?: false
                )
            } catch (e: IOException) {
                // The exception message becomes the error text, for example after a connect
                // timeout of 15 s.
                LoginResult(false, "" + e.message)
            }
        }

    suspend fun fetchUnsynced(): List<TaskRow> = withContext(Dispatchers.IO) {
        // Collects rows across all groups; it is returned only if the whole sync block completes.
        val all = mutableListOf<TaskRow>()
        // Any exception in this block, including Gson failing on a non-JSON reply, throws away the
        // rows gathered so far and returns an empty list.
        try {
            val resp = http.newCall(
                req("${base()}/api/tasks/sync", sid()).get().build()
            ).execute()
            val json = gson.fromJson(
                resp.body?.string() ?: return@withContext emptyList(),
                JsonObject::class.java
            )
            if (!json[""].asBoolean) return@withContext emptyList()

            val groups = gson.fromJson(json.getAsJsonArray("groups"),
                Array<TaskGroup>::class.java)
            // Rows keep server order: each group's inline rows, then its extra rows. For example,
            // groups with 3 and 5 rows, where the second has 4 more, give 12 rows ordered 3, 5, 4.
            for (g in groups) {
                all.addAll(g.rows)
                if (g.has_more) {
                    // A failed follow-up request for one group is swallowed. That group's inline
                    // rows are kept and the loop moves on to the next group.
                    try {
                        // The title is form-encoded as the query value, so a space becomes '+'.
                        val encoded = URLEncoder.encode(g.group_title, "UTF-8")
                        val m = http.newCall(
                            req("${base()}/api/tasks/more?title=$encoded", sid()).get().build()
                        ).execute()
                        val mj = gson.fromJson(
                            m.body?.string() ?: "",
                            JsonObject::class.java
                        )
                        if (mj[""].asBoolean) {
                            all.addAll(gson.fromJson(mj.getAsJsonArray("rows"),
                                Array<TaskRow>::class.java))
                        }
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) { return@withContext emptyList() }
        return@withContext all
    }

    // Returns true only when the server confirms. A missing flag, an empty body or any exception
    // gives false.
    suspend fun ackTasks(ids: List<Int>): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(mapOf("ids" to ids)).toRequestBody(JSON_MT)
            val resp = http.newCall(req("${base()}/api/tasks/ack", sid()).post(body).build()).execute()
            val j = gson.fromJson(resp.body?.string() ?: "", JsonObject::class.java)
            j[""]?.asBoolean ?: false
        } catch (_: Exception) { false }
    }

    // Pairs the success flag with the server's error text; on an exception the pair is false plus
    // the exception message.
    suspend fun submitTask(url: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(mapOf("url" to url)).toRequestBody(JSON_MT)
            val resp = http.newCall(req("${base()}/api/submit", sid()).post(body).build()).execute()
            val text = resp.body?.string() ?: return@withContext false to ""
            val j = gson.fromJson(text, JsonObject::class.java)
            j[""].asBoolean to (j["error"]?.asString ?: "")
        } catch (e: Exception) { false to (e.message ?: "") }
    }

    // Same request shape as ackTasks, but for a single id; false covers both a refusal and a
    // transport error.
    suspend fun deleteTaskById(serverId: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(mapOf("" to serverId)).toRequestBody(JSON_MT)
            val resp = http.newCall(
                req("${base()}/api/task/delete", sid()).post(body).build()
            ).execute()
            val j = gson.fromJson(resp.body?.string() ?: "", JsonObject::class.java)
            j[""]?.asBoolean ?: false
        } catch (_: Exception) { false }
    }

    // Returns the nested profile object only when the flag is true; otherwise, or on any error, it
    // returns null.
    suspend fun getProfile(): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(req("${base()}/api/profile", sid()).get().build()).execute()
            val j = gson.fromJson(resp.body?.string() ?: return@withContext null, JsonObject::class.java)
            if (j[""].asBoolean) j.getAsJsonObject("profile") else null
        } catch (_: Exception) { null }
    }

    // Both new-password fields are sent as given; whether they match is not checked here.
    suspend fun changePassword(old: String, new1: String, new2: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(mapOf("old_password" to old, "new_password" to new1, "new_password2" to new2))
                    .toRequestBody(JSON_MT)
                val resp = http.newCall(req("${base()}/api/change-password", sid()).post(body).build()).execute()
                val j = gson.fromJson(resp.body?.string() ?: return@withContext false to "", JsonObject::class.java)
                j[""].asBoolean to (j["error"]?.asString ?: "")
            } catch (e: Exception) { false to (e.message ?: "") }
        }

    // ── Query ──

    suspend fun submitQuery(url: String, guid: String): Boolean = withContext(Dispatchers.IO) {
        // Starts a lookup keyed by the caller's guid; getQueryResult with the same guid reads the
        // answer.
        try {
            val body = gson.toJson(mapOf("url" to url, "guid" to guid)).toRequestBody(JSON_MT)
            val resp = http.newCall(req("${base()}/api/query/submit", sid()).post(body).build()).execute()
            val j = gson.fromJson(resp.body?.string() ?: return@withContext false, JsonObject::class.java)
            j[""]?.asBoolean ?: false
        } catch (_: Exception) { false }
    }

    suspend fun getQueryResult(guid: String): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(req("${base()}/api/query/result?guid=$guid", sid()).get().build()).execute()
            val j = gson.fromJson(resp.body?.string() ?: return@withContext null, JsonObject::class.java)
            // Null covers not found, a false flag and errors alike. A found result maps a missing
            // author or time to an empty string.
            if (j[""]?.asBoolean == true && j["found"]?.asBoolean == true)
                (j["author"]?.asString ?: "") to (j["latest_video_time"]?.asString ?: "")
            else null
        } catch (_: Exception) { null }
    }

    // ── Download file ──

    suspend fun downloadFile(
        videoUrl: String,
        destFile: File,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> }
    ): Boolean = withContext(
        Dispatchers.IO,
        FileDownload(videoUrl, this, destFile, onProgress)
    )

    // ── Submit payment proof ──

    suspend fun submitPayment(
        months: Int,
        imageBytes: ByteArray,
        mimeType: String
    ): Pair<Boolean, String> = withContext(
        Dispatchers.IO,
        ReceiptUpload(mimeType, months, imageBytes, this)
    )

    // ── Submit feedback ──

    suspend fun submitFeedback(feedbackContent: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            // Gives the same flag/error pair as submitTask, but a missing flag reads as false.
            try {
                val body = gson.toJson(mapOf("content" to feedbackContent))
                    .toRequestBody(JSON_MT)
                val resp = http.newCall(
                    req("${base()}/api/feedback", sid()).post(body).build()
                ).execute()
                val text = resp.body?.string() ?: ""
                val j = gson.fromJson(text, JsonObject::class.java)
                (j[""]?.asBoolean ?: false) to (j["error"]?.asString ?: "")
            } catch (e: Exception) {
                false to (e.message ?: "")
            }
        }

    // ── Get my invite code ──

    suspend fun getMyInviteCode(): String = withContext(Dispatchers.IO) {
        // Reads the code without testing any success flag; an empty string stands for both no code
        // and any failure.
        try {
            val resp = http.newCall(
                req("${base()}/api/my-invite", sid()).get().build()
            ).execute()
            val text = resp.body?.string() ?: return@withContext ""
            val j = gson.fromJson(text, JsonObject::class.java)
            j["code"]?.asString ?: ""
        } catch (_: Exception) { "" }
    }

    // ── Get latest Android download info ──

    data class DlInfo(val androidVersion: String, val downloadUrl: String)

    // Sent without the session cookie. The download URL is built from base() and not taken from
    // the reply, and a missing android object gives an empty version.
    suspend fun getDlInfo(): DlInfo? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(
                Request.Builder().url("${base()}/api/dl/info").get().build()
            ).execute()
            val text = resp.body?.string() ?: return@withContext null
            val j = gson.fromJson(text, JsonObject::class.java)
            val android = j.getAsJsonObject("android")
            DlInfo(
                androidVersion = android?.get("version")?.asString ?: "",
                downloadUrl = "${base()}/dl/android"
            )
        } catch (_: Exception) { null }
    }

    // ── Card payment ──

    suspend fun submitCardOrder(
        productNo: String,
        amount: Int,
        cardNo: String,
        cardPass: String
    ): Triple<Boolean, String, Int> = withContext(Dispatchers.IO) {
        try {
            // Built as a JsonObject so that amount is sent as a JSON number.
            val json = JsonObject().apply {
                addProperty("product_no", productNo)
                addProperty("amount", amount)
                addProperty("card_no", cardNo)
                addProperty("card_pass", cardPass)
            }
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val resp = http.newCall(
                req("${base()}/api/payment/submit", sid()).post(body).build()
            ).execute()
            val text = resp.body?.string() ?: ""
            val j = gson.fromJson(text, JsonObject::class.java)
            val success = j[""]?.asBoolean ?: false
            // An order id of 0 appears on failure, and also when a successful reply lacks
            // order_id.
            if (success) {
                Triple(true, "", j["order_id"]?.asInt ?: 0)
            } else {
                Triple(false, j["error"]?.asString ?: "", 0)
            }
        } catch (e: Exception) {
            Triple(false, e.message ?: "", 0)
        }
    }

    // Any error or missing status reads as "pending", so a failure looks the same as an unfinished
    // order.
    suspend fun getOrderStatus(orderId: Int): String = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(
                req("${base()}/api/payment/order-status/$orderId", sid()).get().build()
            ).execute()
            val text = resp.body?.string() ?: ""
            val j = gson.fromJson(text, JsonObject::class.java)
            j["status"]?.asString ?: "pending"
        } catch (_: Exception) { "pending" }
    }

    // ── My orders ──

    suspend fun getMyOrders(): JsonArray? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(
                req("${base()}/api/payment/my-orders", sid()).get().build()
            ).execute()
            val text = resp.body?.string() ?: return@withContext null
            val j = gson.fromJson(text, JsonObject::class.java)
            // Null covers a false flag, a missing body and any error; getAsJsonArray can also
            // yield null when orders is absent.
            if (j[""]?.asBoolean == true) j.getAsJsonArray("orders")
            else null
        } catch (_: Exception) { null }
    }

    // ── Notifications & Admin ──

    suspend fun getUnreadNotifications(): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(
                req("${base()}/api/notifications/unread", sid()).get().build()
            ).execute()
            val text = resp.body?.string() ?: return@withContext null
            // The parsed reply is returned without any flag test, so callers read its fields
            // themselves.
            gson.fromJson(text, JsonObject::class.java)
        } catch (_: Exception) { null }
    }

    // Posts an empty body and ignores the reply; errors are swallowed.
    suspend fun markNotificationsRead() = withContext(Dispatchers.IO) {
        try {
            http.newCall(
                req("${base()}/api/notifications/mark-read", sid())
                    .post(byteArrayOf().toRequestBody()).build()
            ).execute()
        } catch (_: Exception) {}
    }

    // Each field defaults to false or 0 when the reply omits it.
    data class AdminStatus(
        val needServerGui: Boolean,
        val pendingPayments: Int,
        val serverGuiAlive: Boolean
    )

    suspend fun getAdminStatus(): AdminStatus? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(
                req("${base()}/api/admin/status", sid()).get().build()
            ).execute()
            val text = resp.body?.string() ?: return@withContext null
            val j = gson.fromJson(text, JsonObject::class.java)
            // A false or missing flag gives the same null as a network error.
            if (j[""]?.asBoolean != true) return@withContext null
            AdminStatus(
                needServerGui = j["need_server_gui"]?.asBoolean ?: false,
                pendingPayments = j["pending_payments"]?.asInt ?: 0,
                serverGuiAlive = j["server_gui_alive"]?.asBoolean ?: false
            )
        } catch (_: Exception) { null }
    }
}

/*
 * Holds the main screen's state as flows fed by the api client, PrefsStore and the per-user task
 * DAO. On start and after login it calls ctx.switchUser, fetches a new dao from ctx.db and
 * restarts DAO observation, in that order, so observers read the current user's database. Most
 * actions launch in viewModelScope and report through message flows. Some of these flows are
 * cleared after a fixed delay. Login and logout also run callbacks registered through
 * setOnLoginSuccess and setOnLogout.
 */
package com.elmedor.xiaohongmao.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.data.DownloadTask
import com.elmedor.xiaohongmao.data.DownloadTaskDao
import com.elmedor.xiaohongmao.data.PrefsStore
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException if the Application is not App.
     */
    private val ctx = app as App
    private val prefs = ctx.prefs
    internal val api = ctx.api
    /**
     * This is a var because it is replaced after every user switch. Code handed this view model
     * reaches it, api and the internal task flows through these internal members.
     */
    internal var dao: DownloadTaskDao = ctx.db.taskDao()

    /**
     * With Eagerly sharing, collection starts at creation. The value is "" until prefs emits.
     */
    val session: StateFlow<String> = prefs.session.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val username: StateFlow<String> = prefs.username.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val _loginError = MutableStateFlow("")
    val loginError: StateFlow<String> = _loginError
    private val _loginLoading = MutableStateFlow(false)
    val loginLoading: StateFlow<Boolean> = _loginLoading

    internal val _allTasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    internal val _doneTasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val allTasks: StateFlow<List<DownloadTask>> = _allTasks
    val doneTasks: StateFlow<List<DownloadTask>> = _doneTasks

    private var daoJob: Job? = null

    private fun startObservingDao() {
        // Cancelling the previous parent job also cancels both of its child observers, so the old
        // dao is no longer observed.
        daoJob?.cancel()
        daoJob = viewModelScope.launch {
            launch(block = AllTasksObserver(this@MainViewModel))
            launch(block = DoneTasksObserver(this@MainViewModel))
        }
    }

    init {
        startObservingDao()
        // 启动时若有已保存用户名，切换到对应数据库
        viewModelScope.launch {
            // first() reads the stored username once. If it is empty, no switch happens and the
            // observers started above stay on the initial dao.
            val savedUser = prefs.username.first()
            if (savedUser.isNotEmpty()) {
                ctx.switchUser(savedUser)
                dao = ctx.db.taskDao()
                startObservingDao()
            }
        }
    }

    private val _profile = MutableStateFlow(ProfileState())
    val profile: StateFlow<ProfileState> = _profile
    private val _profileMsg = MutableStateFlow("")
    val profileMsg: StateFlow<String> = _profileMsg
    private val _submitResult = MutableStateFlow<String?>(null)
    val submitResult: StateFlow<String?> = _submitResult

    private val _notifications = MutableStateFlow<List<Any>>(emptyList())
    // 版本更新：emit (版本号, 下载链接)
    private val _updateInfo = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 1)
    val updateInfo: SharedFlow<Pair<String, String>> = _updateInfo
    // 触发购买权益界面
    private val _showUpgrade = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val showUpgrade: SharedFlow<Unit> = _showUpgrade
    private val _orders = MutableStateFlow<List<OrderItem>>(emptyList())
    val orders: StateFlow<List<OrderItem>> = _orders
    private val _paymentMsg = MutableStateFlow("")
    val paymentMsg: StateFlow<String> = _paymentMsg

    // ── 登录 ──────────────────────────────────────────────────────────
    // onSuccess(isPremium, hasPending)
    private var onLoginSuccess: ((Boolean) -> Unit)? = null

    fun setOnLoginSuccess(callback: (Boolean) -> Unit) {
        onLoginSuccess = callback
    }

    fun login(server: String, user: String, pwd: String, remember: Boolean, onSuccess: (Boolean, Boolean) -> Unit) {
        viewModelScope.launch {
            // Clearing the error first keeps an older message from showing during the new attempt.
            _loginLoading.value = true; _loginError.value = ""
            val r = api.login(server, user, pwd)
            _loginLoading.value = false
            if (r.ok) {
                // The session and username are stored before switchUser. The dao is re-read only
                // after the switch.
                prefs.set(PrefsStore.KEY_SERVER, server)
                prefs.set(PrefsStore.KEY_SESSION, r.cookie)
                prefs.set(PrefsStore.KEY_USERNAME, r.username)
                ctx.switchUser(r.username)
                dao = ctx.db.taskDao()
                startObservingDao()
                // 保存或清除账号
                if (remember) {
                    prefs.set(PrefsStore.KEY_SAVE_PWD, true)
                    prefs.set(PrefsStore.KEY_SAVED_USR, user)
                    prefs.set(PrefsStore.KEY_SAVED_PWD, pwd)
                } else {
                    // 清除该账号的记住选项
                    prefs.set(PrefsStore.KEY_SAVE_PWD, false)
                    prefs.set(PrefsStore.KEY_SAVED_USR, "")
                    prefs.set(PrefsStore.KEY_SAVED_PWD, "")
                }
                // This callback receives isAdmin, while onSuccess receives isPremium and
                // hasPending.
                onLoginSuccess?.invoke(r.isAdmin)
                onSuccess(r.isPremium, r.hasPending)
            } else _loginError.value = r.error
        }
    }

    fun deleteAllDone() {
        viewModelScope.launch {
            // first() takes a snapshot of the done list. Remote deletes run as child coroutines
            // for tasks with serverId > 0, and local deletes do not wait for them.
            val done = dao.observeDone().first()
            // 删除远程记录
            done.filter { it.serverId > 0 }.forEach { t ->
                launch(block = DoneTaskRemoteDelete(this@MainViewModel, t))
            }
            // 删除本地记录和文件
            done.forEach { t -> dao.delete(t)
                // A blank path skips file deletion, and any exception is ignored.
                if (t.localPath.isNotBlank()) try { File(t.localPath).delete() } catch (_: Exception) {} }
        }
    }

    fun deleteAllWaiting() {
        viewModelScope.launch {
            // getPending returns a one-time list. Tasks with serverId of 0 or less are deleted
            // only locally.
            val waiting = dao.getPending()
            // 从服务端删除
            waiting.filter { it.serverId > 0 }.forEach { t ->
                launch(block = WaitingTaskRemoteDelete(this@MainViewModel, t))
            }
            // 删除本地记录
            waiting.forEach { t -> dao.delete(t) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            prefs.set(PrefsStore.KEY_SESSION, "")
            prefs.set(PrefsStore.KEY_USERNAME, "")
            // Downloading tasks are reset on the current dao before onLogout runs. The dao itself
            // is not switched here.
            dao.resetDownloading()
            onLogout?.invoke()
        }
    }
    private var onLogout: (() -> Unit)? = null

    fun setOnLogout(callback: () -> Unit) {
        onLogout = callback
    }

    // 临时提示
    fun setSubmitResult(msg: String) {
        // compareAndSet clears the message only if it still holds. For example, "A" is set at 0 s
        // and "B" at 2 s. At 4 s the clear for "A" fails, and "B" stays until 6 s. Equal text set
        // twice is cleared by the first timer.
        viewModelScope.launch { _submitResult.value = msg; delay(4000); _submitResult.compareAndSet(msg, null) }
    }

    // ── 提交任务 ──────────────────────────────────────────────────────
    fun submitUrl(url: String) {
        viewModelScope.launch {
            val (ok, err) = api.submitTask(url)
            val msg = if (ok) "✓ 已提交" else "✗ $err"
            _submitResult.value = msg
            // This uses the same conditional clear, but after 3 seconds.
            delay(3000); _submitResult.compareAndSet(msg, null)
        }
    }

    // ── 个人中心 ──────────────────────────────────────────────────────
    fun loadProfile() {
        viewModelScope.launch {
            // A null profile keeps the previous state and skips the order reload.
            val j = api.getProfile() ?: return@launch
            // Missing fields fall back to defaults, with maxTasks defaulting to 50. The take(10)
            // calls keep only the first ten characters, so a 19-character timestamp shrinks to 10.
            _profile.value = ProfileState(
                username    = j["username"]?.asString ?: "",
                email       = j["email"]?.asString ?: "",
                taskCount   = j["task_count"]?.asInt ?: 0,
                maxTasks    = j["max_tasks"]?.asInt ?: 50,
                premiumActive = j["premium_active"]?.asBoolean ?: false,
                premiumUntil  = j["premium_until"]?.asString?.take(10) ?: "",
                createdAt     = j["created_at"]?.asString?.take(10) ?: ""
            )
            // loadMyOrders launches its own coroutine, so this call does not wait for the orders.
            loadMyOrders()
        }
    }

    fun changePassword(old: String, new1: String, new2: String) {
        // Mismatched new passwords are rejected locally without a request. This message is not
        // cleared automatically.
        if (new1 != new2) { _profileMsg.value = "两次新密码不一致"; return }
        viewModelScope.launch {
            val (ok, err) = api.changePassword(old, new1, new2)
            _profileMsg.value = if (ok) "✓ 密码已修改" else "✗ $err"
            // Unlike submitResult, this is cleared unconditionally after 3 seconds, even if a
            // newer message was set.
            delay(3000); _profileMsg.value = ""
        }
    }

    // ── 通知 ──────────────────────────────────────────────────────────
    suspend fun checkAndShowNotifications(context: Context) {
        // CancellationException is rethrown so cancellation still propagates. Every other
        // exception is silently dropped.
        try {
            val j = api.getUnreadNotifications() ?: return
            val notifs = j.getAsJsonArray("notifications") ?: return
            if (notifs.size() == 0) return
            // Notifications are marked read before they are shown, so a failure while displaying
            // does not bring them back.
            api.markNotificationsRead()
            // The toasts run on the main dispatcher while this function suspends.
            withContext(Dispatchers.Main, NotificationToasts(notifs, context))
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }

    fun checkUpdate(localVersion: String) {
        viewModelScope.launch {
            val info = api.getDlInfo() ?: return@launch
            // Any version string different from localVersion triggers an emission, not only a
            // higher one. An empty server version never does.
            if (info.androidVersion.isNotEmpty() && info.androidVersion != localVersion)
                _updateInfo.emit(Pair(info.androidVersion, info.downloadUrl))
        }
    }

    fun triggerShowUpgrade() {
        viewModelScope.launch { _showUpgrade.emit(Unit) }
    }

    // ── 付款 ──────────────────────────────────────────────────────────
    fun loadMyOrders() {
        viewModelScope.launch {
            val arr = api.getMyOrders() ?: return@launch
            // Each array element becomes an OrderItem, with missing fields set to 0 or "".
            // submittedAt keeps its first 16 characters.
            _orders.value = (0 until arr.size()).map { i ->
                val o = arr[i].asJsonObject
                OrderItem(
                    id = o["id"]?.asInt ?: 0,
                    months = o["months"]?.asInt ?: 0,
                    amount = o["amount"]?.asInt ?: 0,
                    status = o["status"]?.asString ?: "",
                    rejectReason = o["reject_reason"]?.asString ?: "",
                    submittedAt = o["submitted_at"]?.asString?.take(16) ?: ""
                )
            }
        }
    }

    fun submitCardOrder(productNo: String, amount: Int, cardNo: String, cardPass: String, onSuccess: (Int) -> Unit) {
        viewModelScope.launch {
            val (ok, err, orderId) = api.submitCardOrder(productNo, amount, cardNo, cardPass)
            // loadProfile also reloads orders. onSuccess receives the orderId returned by the
            // server.
            if (ok) { _paymentMsg.value = "✓ 已提交验卡"; loadProfile(); onSuccess(orderId) }
            else _paymentMsg.value = "✗ $err"
            delay(4000); _paymentMsg.value = ""
        }
    }

    fun submitPayment(months: Int, imageBytes: ByteArray, mimeType: String) {
        viewModelScope.launch {
            val (ok, err) = api.submitPayment(months, imageBytes, mimeType)
            _paymentMsg.value = if (ok) "✓ 已提交，等待审核" else "✗ $err"
            if (ok) loadProfile()
            delay(4000); _paymentMsg.value = ""
        }
    }



    // 删除任务
    fun deleteTask(task: DownloadTask) {
        // Deletion runs as a TaskDeletion block that is given the task and this view model.
        viewModelScope.launch(block = TaskDeletion(task, this@MainViewModel))
    }
}

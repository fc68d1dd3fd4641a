package com.elmedor.xiaohongmao.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.data.DownloadTask
import com.elmedor.xiaohongmao.data.PrefsStore
import com.elmedor.xiaohongmao.data.dataStore
import com.elmedor.xiaohongmao.network.ApiClient
import com.elmedor.xiaohongmao.service.FloatService
import com.elmedor.xiaohongmao.service.SyncService
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// 卡密支付的卡种：名称、作为 product_no 提交的代码、是否需要卡号
private val CARD_TYPES = listOf(CardType("礼品卡", "gift_card", true), CardType("充值卡密", "recharge_pin", false))
// 订单状态和查询结果的轮询：每 3 秒一次，最多 20 次
private const val POLLS = 20
private const val POLL_MS = 3000L

/**
 * 未登录时是登录页，登录后是任务、已完成、我的、设置四页；购买会员和版本更新是对话框。
 */
class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()
    private val admin = mutableStateOf<ApiClient.AdminStatus?>(null)
    private var receiptMonths = 1
    private val pickReceipt = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) contentResolver.openInputStream(uri)?.use {
            vm.submitPayment(receiptMonths, it.readBytes(), contentResolver.getType(uri) ?: "image/jpeg")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.setOnLogout { stopService(Intent(this, FloatService::class.java)) }
        vm.setOnLoginSuccess { isAdmin -> if (isAdmin) lifecycleScope.launch { admin.value = vm.api.getAdminStatus() } }
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { Root() } } }
    }

    private fun startSync() = startForegroundService(Intent(this, SyncService::class.java))

    @Composable
    private fun Root() {
        val session by vm.session.collectAsState()
        var purchase by remember { mutableStateOf(false) }
        var update by remember { mutableStateOf<Pair<String, String>?>(null) }
        LaunchedEffect(Unit) {
            launch { vm.showUpgrade.collect { purchase = true } }
            vm.updateInfo.collect { update = it }
        }
        if (session.isEmpty()) Login() else Main { purchase = true }
        if (purchase) Purchase { purchase = false }
        update?.let { (version, url) ->
            AlertDialog(onDismissRequest = { update = null }, title = { Text("发现新版本 $version") },
                confirmButton = { TextButton({ startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("下载") } },
                dismissButton = { TextButton({ update = null }) { Text("以后再说") } })
        }
    }

    @Composable
    private fun Login() {
        val prefs = App.instance.prefs
        var server by remember { mutableStateOf("") }
        var user by remember { mutableStateOf("") }
        var pwd by remember { mutableStateOf("") }
        var keep by remember { mutableStateOf(false) }
        val loading by vm.loginLoading.collectAsState()
        val error by vm.loginError.collectAsState()
        LaunchedEffect(Unit) {
            server = prefs.serverUrl.first()
            if (prefs.savePwd.first()) { keep = true; user = prefs.savedUser.first(); pwd = prefs.savedPwd.first() }
        }
        Column(Modifier.padding(24.dp)) {
            Field("服务器", server) { server = it }
            Field("用户名", user) { user = it }
            Field("密码", pwd, password = true) { pwd = it }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(keep, { keep = it }); Text("记住密码") }
            Button({
                vm.login(server.trim(), user.trim(), pwd, keep) { isPremium, hasPending ->
                    if (!isPremium) vm.triggerShowUpgrade()
                    if (hasPending) vm.setSubmitResult("有订单正在审核")
                }
            }, enabled = !loading) { Text("登录") }
            Msg(error)
        }
    }

    @Composable
    private fun Main(buy: () -> Unit) {
        var tab by rememberSaveable { mutableStateOf(0) }
        LaunchedEffect(Unit) {
            vm.checkUpdate(packageManager.getPackageInfo(packageName, 0).versionName ?: "")
            if (App.instance.prefs.autoSync.first()) startSync()
            vm.checkAndShowNotifications(this@MainActivity)
        }
        Column {
            TabRow(tab) {
                listOf("任务", "已完成", "我的", "设置").forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { Text(t) }) }
            }
            when (tab) {
                0 -> Tasks()
                1 -> Done()
                2 -> Profile(buy)
                else -> SyncSettings()
            }
        }
    }

    @Composable
    private fun Tasks() {
        var url by remember { mutableStateOf("") }
        val result by vm.submitResult.collectAsState()
        val tasks by vm.allTasks.collectAsState()
        TaskList(tasks, "暂无任务") {
            Field("视频链接", url) { url = it }
            Row {
                Button({ vm.submitUrl(url.trim()); url = "" }) { Text("提交") }
                Button({ startSync() }) { Text("立即同步") }
            }
            Button({ vm.deleteAllWaiting() }) { Text("删除全部等待中") }
            Msg(result ?: "")
            admin.value?.let {
                Text("待审核付款 ${it.pendingPayments} · 服务端界面${if (it.needServerGui) "需要" else "不需要"}" +
                    if (it.serverGuiAlive) "，在线" else "，离线")
            }
        }
    }

    @Composable
    private fun Done() {
        val tasks by vm.doneTasks.collectAsState()
        TaskList(tasks, "暂无已完成任务") { Button({ vm.deleteAllDone() }) { Text("删除全部已完成") } }
    }

    @Composable
    private fun TaskList(tasks: List<DownloadTask>, empty: String, head: @Composable () -> Unit) {
        LazyColumn(Modifier.padding(8.dp)) {
            item { head() }
            if (tasks.isEmpty()) item { Text(empty) }
            items(tasks, key = { it.id }) { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(t.title)
                        Text("${t.status} · ${t.addedAt}", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton({ vm.deleteTask(t) }) { Text("删除") }
                }
            }
        }
    }

    @Composable
    private fun Profile(buy: () -> Unit) {
        val p by vm.profile.collectAsState()
        val orders by vm.orders.collectAsState()
        val msg by vm.profileMsg.collectAsState()
        var old by remember { mutableStateOf("") }
        var new1 by remember { mutableStateOf("") }
        var new2 by remember { mutableStateOf("") }
        var feedback by remember { mutableStateOf("") }
        var feedbackMsg by remember { mutableStateOf("") }
        var invite by remember { mutableStateOf("") }
        var query by remember { mutableStateOf("") }
        var queryMsg by remember { mutableStateOf("") }
        var floatOn by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) { vm.loadProfile() }
        Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
            Text("${p.username}  ${p.email}")
            Text("任务 ${p.taskCount}/${p.maxTasks} · 会员" + (if (p.premiumActive) "至 ${p.premiumUntil}" else "未开通") +
                " · 注册于 ${p.createdAt}")
            Row {
                Button(buy) { Text("购买会员") }
                Button({ vm.logout() }) { Text("退出登录") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("悬浮球")
                Switch(floatOn, { on ->
                    val i = Intent(this@MainActivity, FloatService::class.java)
                    if (!on) stopService(i)
                    else if (!Settings.canDrawOverlays(this@MainActivity))
                        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    else startForegroundService(i)
                    floatOn = on && Settings.canDrawOverlays(this@MainActivity)
                })
            }
            Field("原密码", old, password = true) { old = it }
            Field("新密码", new1, password = true) { new1 = it }
            Field("确认新密码", new2, password = true) { new2 = it }
            Button({ vm.changePassword(old, new1, new2) }) { Text("修改密码") }
            Msg(msg)
            Text("我的订单")
            orders.forEach { Text("${it.months}个月 ¥${it.amount} ${it.status} ${it.rejectReason} ${it.submittedAt}") }
            Field("意见反馈", feedback) { feedback = it }
            Button({
                lifecycleScope.launch {
                    val (ok, err) = vm.api.submitFeedback(feedback)
                    feedbackMsg = if (ok) "✓ 反馈已提交" else "✗ $err"
                }
            }) { Text("提交反馈") }
            Msg(feedbackMsg)
            Button({ lifecycleScope.launch { invite = "邀请码 " + vm.api.getMyInviteCode() } }) { Text("我的邀请码") }
            Msg(invite)
            Field("查询链接", query) { query = it }
            Button({ queryMsg = "查询中…"; lifecycleScope.launch { queryMsg = runQuery(query.trim()) } }) { Text("查询") }
            Msg(queryMsg)
        }
    }

    private suspend fun runQuery(url: String): String {
        val guid = UUID.randomUUID().toString()
        if (!vm.api.submitQuery(url, guid)) return "✗ 查询提交失败"
        repeat(POLLS) {
            delay(POLL_MS)
            vm.api.getQueryResult(guid)?.let { (author, time) -> return "作者 $author · 最新视频 $time" }
        }
        return "✗ 没有查到"
    }

    @Composable
    private fun SyncSettings() {
        val prefs = App.instance.prefs
        val auto by prefs.autoSync.collectAsState(false)
        var dir by remember { mutableStateOf("") }
        var interval by remember { mutableStateOf("") }
        LaunchedEffect(Unit) {
            dir = prefs.saveDir.first()
            interval = dataStore.data.first()[PrefsStore.KEY_SYNC_INTV] ?: "${SyncService.DEFAULT_INTERVAL_S}"
        }
        Column(Modifier.padding(8.dp)) {
            Field("保存目录（空为应用目录）", dir) { dir = it }
            Field("同步间隔（秒）", interval) { interval = it }
            Button({
                lifecycleScope.launch { prefs.set(PrefsStore.KEY_SAVE_DIR, dir.trim()); prefs.set(PrefsStore.KEY_SYNC_INTV, interval.trim()) }
            }) { Text("保存设置") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动同步")
                Switch(auto, { on -> lifecycleScope.launch { prefs.set(PrefsStore.KEY_AUTO_SYNC, on); if (on) startSync() } })
            }
        }
    }

    @Composable
    private fun Purchase(close: () -> Unit) {
        var card by remember { mutableStateOf(CARD_TYPES[0]) }
        var amount by remember { mutableStateOf("") }
        var cardNo by remember { mutableStateOf("") }
        var cardPass by remember { mutableStateOf("") }
        var months by remember { mutableStateOf("1") }
        var status by remember { mutableStateOf("") }
        val msg by vm.paymentMsg.collectAsState()
        AlertDialog(onDismissRequest = close, confirmButton = { TextButton(close) { Text("关闭") } },
            title = { Text("购买会员") }, text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    CARD_TYPES.forEach { c ->
                        Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(card == c, { card = c }); Text(c.name) }
                    }
                    Field("金额", amount) { amount = it }
                    if (card.hasCardNo) Field("卡号", cardNo) { cardNo = it }
                    Field("卡密", cardPass, password = true) { cardPass = it }
                    Button({
                        vm.submitCardOrder(card.value, amount.toIntOrNull() ?: 0, if (card.hasCardNo) cardNo else "", cardPass) { id ->
                            lifecycleScope.launch {
                                repeat(POLLS) {
                                    delay(POLL_MS)
                                    val s = vm.api.getOrderStatus(id)
                                    status = "订单 $id：$s"
                                    if (s != "pending") return@launch
                                }
                            }
                        }
                    }) { Text("卡密支付") }
                    Msg(status)
                    Field("月数", months) { months = it }
                    Button({ receiptMonths = months.toIntOrNull() ?: 1; pickReceipt.launch("image/*") }) { Text("上传付款截图") }
                    Msg(msg)
                }
            })
    }
}

@Composable
private fun Field(label: String, value: String, password: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None)

@Composable
private fun Msg(text: String) {
    if (text.isNotEmpty()) Text(text, color = MaterialTheme.colorScheme.primary)
}

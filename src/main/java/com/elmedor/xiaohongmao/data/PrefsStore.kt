/*
 * Holds the app's settings in the shared DataStore, reading them as flows and writing them back.
 * Each key in the companion names one stored entry. The mapped properties derive their values from
 * ctx.dataStore.data, so they emit again after any edit, including edits made through set.
 */
package com.elmedor.xiaohongmao.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's preferences, kept in one DataStore file named "settings". */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PrefsStore(private val ctx: Context) {
    // The string names are the stored identifiers, so renaming one makes an existing value
    // unreadable and the matching flow falls back to its default.
    companion object {
        val KEY_SERVER = stringPreferencesKey("server_url")
        val KEY_USERNAME = stringPreferencesKey("username")
        val KEY_SESSION = stringPreferencesKey("session")
        val KEY_SAVE_PWD = booleanPreferencesKey("save_pwd")
        val KEY_SAVED_USR = stringPreferencesKey("saved_username")
        val KEY_SAVED_PWD = stringPreferencesKey("saved_password")
        val KEY_SAVE_DIR = stringPreferencesKey("save_dir")
        val KEY_AUTO_SYNC = booleanPreferencesKey("auto_sync")
        val KEY_SYNC_INTV = stringPreferencesKey("sync_interval_s")
        val KEY_LAST_SYNC_ID = stringPreferencesKey("last_sync_id")
    }

    // A missing entry yields the default URL, but a stored empty string counts as present and is
    // returned unchanged.
    val serverUrl: Flow<String> = ctx.dataStore.data.map { p -> p[KEY_SERVER] ?: "http://default-server.example" }
    val username: Flow<String> = ctx.dataStore.data.map { p -> p[KEY_USERNAME] ?: "" }
    val session: Flow<String> = SessionFlow(ctx.dataStore.data)
    val savePwd: Flow<Boolean> = SavePwdFlow(ctx.dataStore.data)
    val savedUser: Flow<String> = SavedUsrFlow(ctx.dataStore.data)
    val savedPwd: Flow<String> = SavedPwdFlow(ctx.dataStore.data)
    val saveDir: Flow<String> = SaveDirFlow(ctx.dataStore.data)
    val autoSync: Flow<Boolean> = AutoSyncFlow(ctx.dataStore.data)
    // Stored as a string; a missing or non-numeric value reads as 0
    val lastSyncId: Flow<Int> = ctx.dataStore.data.map { p -> p[KEY_LAST_SYNC_ID]?.toIntOrNull() ?: 0 }

    // edit applies the change atomically and suspends until it is persisted. The key's type picks
    // the overload, so set(KEY_SAVE_PWD, true) goes to the Boolean version.
    suspend fun set(key: Preferences.Key<String>, v: String) =
        ctx.dataStore.edit { it[key] = v }
    suspend fun set(key: Preferences.Key<Boolean>, v: Boolean) =
        ctx.dataStore.edit { it[key] = v }
}

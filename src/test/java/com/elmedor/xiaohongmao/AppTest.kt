package com.elmedor.xiaohongmao

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startCreatesBothChannelsAndAnOpenDatabase() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(App.CHANNEL_FLOAT))
        assertNotNull(nm.getNotificationChannel(App.CHANNEL_SYNC))
        assertTrue(app.db.openHelper.writableDatabase.isOpen)
    }
}

package com.norvenia.photolab.utils.network

import localserver.LocalServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OkHttpUtilsTest {

    @Test
    fun settingSendsHostPathAndQueryToTheLocalServer() {
        LocalServer.start(0).use { server ->
            System.setProperty(LocalServer.PROPERTY, server.url())
            try {
                val request = Request.Builder().url("https://social-api.example/api/v1/feed/best?offset_id=5&q=a%20b").build()
                OkHttpUtils.getClient(RuntimeEnvironment.getApplication()).newCall(request).execute().close()
            } finally {
                System.clearProperty(LocalServer.PROPERTY)
            }
            val received = server.received().single()
            assertEquals("social-api.example", received.host)
            assertEquals("/api/v1/feed/best", received.path)
            assertEquals("offset_id=5&q=a%20b", received.query)
        }
    }
}

/*
 * Checks the WorkManager method channel end to end through DartSide: a call registers unique work,
 * and the test then reads WorkManager's own records to see what was scheduled. Every test looks
 * its work up by unique name, so each test registers exactly one name.
 */
package app.workmanager

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class ForegroundChannelTest {
    private val dart = DartSide(out = {})
    private val channel = "be.example.workmanager/foreground_channel_work_manager"

    @After
    fun tearDown() = dart.close()

    /**
     * single() throws unless exactly one WorkInfo exists for the name, so a second enqueue under
     * the same name would fail the test here.
     */
    private fun work(name: String) = WorkManager.getInstance(dart.activity).getWorkInfosForUniqueWork(name).get().single()

    @Test
    fun aOneOffTaskRunsToSuccessWithTheMinimumBackoff() {
        // 5 ms is below WorkRequest.MIN_BACKOFF_MILLIS, yet the call is accepted; the spec read
        // back below holds the minimum instead.
        assertEquals(true, dart.call(channel, "registerOneOffTask", mapOf("uniqueName" to "sync", "backoffDelayInMillis" to 5))!!.value)
        dart.idleUntil(10_000) { work("sync").state == WorkInfo.State.SUCCEEDED }
        assertEquals(WorkInfo.State.SUCCEEDED, work("sync").state)
        val id = work("sync").id.toString()
        val dao = WorkManagerImpl.getInstance(dart.activity).workDatabase.workSpecDao()
        // The DAO is read on another thread because Room refuses queries on the main thread, which
        // is the thread this test runs on.
        val backoff = Executors.newSingleThreadExecutor().submit<Long> { dao.getWorkSpec(id)!!.backoffDelayDuration }.get()
        assertEquals(WorkRequest.MIN_BACKOFF_MILLIS, backoff)
    }

    @Test
    fun aPeriodicTaskKeepsTheFirstRegistration() {
        dart.call(channel, "registerPeriodicTask", mapOf("uniqueName" to "refresh", "frequencyInSeconds" to 900))
        val first = work("refresh")
        // The second registration also replies true, but the first one's id and its 900 s interval
        // (900 000 ms) stay.
        assertEquals(true, dart.call(channel, "registerPeriodicTask", mapOf("uniqueName" to "refresh", "frequencyInSeconds" to 3600))!!.value)
        assertEquals(first.id, work("refresh").id)
        assertEquals(TimeUnit.SECONDS.toMillis(900), work("refresh").periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun callsThatCannotBeConvertedGetTheErrorCode() {
        // For an error reply Reply.value holds the error code; missing arguments and a cancelAll
        // without arguments all get the same one.
        assertEquals("invalid_call", dart.call(channel, "registerOneOffTask", emptyMap<String, Any>())!!.value)
        assertEquals("invalid_call", dart.call(channel, "registerPeriodicTask", mapOf("uniqueName" to "p"))!!.value)
        assertEquals("invalid_call", dart.call(channel, "cancelAll")!!.value)
    }
}

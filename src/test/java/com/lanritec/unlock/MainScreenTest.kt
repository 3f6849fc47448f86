package com.lanritec.unlock

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.lanritec.unlock.databinding.ActivityMainBinding
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Tokens::class])
class MainScreenTest {
    private val app by lazy { host() }

    @Before fun setUp() { app }

    @Test fun layoutBindsEveryViewAndNamesAMissingOne() {
        val activity = launch()
        val b = ActivityMainBinding.inflate(activity.layoutInflater)
        (b.badgeCard.parent as ViewGroup).removeView(b.badgeCard)
        val error = runCatching { ActivityMainBinding.bind(b.root) }.exceptionOrNull()!!
        assertEquals("Missing required view with ID: com.lanritec.unlock:id/badgeCard", error.message)
    }

    private fun drag(v: SlideToUnlock, toX: Float) {
        val t = SystemClock.uptimeMillis()
        val y = v.height / 2f
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX).forEach { (a, x) ->
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
        }
    }

    @Test fun slideFiresOnlyAtTheEnd() {
        val slide = launch().findViewById<SlideToUnlock>(R.id.slideUnlock)
        var fired = 0
        slide.onUnlock = { fired++ }
        drag(slide, slide.width / 2f)
        assertEquals(0, fired)
        drag(slide, slide.width + 50f)
        assertEquals(1, fired)
    }

    @Test fun startShowsBadgeStartsServiceAndSchedulesWatchdog() {
        val empty = launch()
        assertEquals("No company yet", empty.findViewById<android.widget.TextView>(R.id.badgeCompany).text.toString())
        assertEquals(UnlockService.ACTION_START, nextService().action)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lanritec-watchdog").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        Enrollments.add(app, Enrollment("acme", "Acme Ltd", "p-7"))
        val enrolled = launch()
        assertEquals("Acme Ltd", enrolled.findViewById<android.widget.TextView>(R.id.badgeCompany).text.toString())
        assertEquals("p-7", enrolled.findViewById<android.widget.TextView>(R.id.badgeId).text.toString())
    }

    @Test fun slideUnlockSendsOpenRequestAndTheTokenCarriesTheFlag() {
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        val activity = launch()
        runService(nextService())
        val slide = activity.findViewById<SlideToUnlock>(R.id.slideUnlock)
        drag(slide, slide.width + 50f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.heroSpinner).visibility)
        val unlock = nextService()
        assertEquals(UnlockService.ACTION_UNLOCK, unlock.action)
        runService(unlock)
        assertEquals(1, Tokens.sent.last()[13].toInt())
        idle(TokenBeacon.INTENT_MS)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.heroSpinner).visibility)
        assertEquals("Slide to unlock", activity.findViewById<android.widget.TextView>(R.id.stateLabel).text.toString())
    }

    @Test fun watchdogRestartsTheService() {
        val direct = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        assertTrue(Watchdog(app, params).doWork() is ListenableWorker.Result.Success)
        assertEquals(UnlockService.ACTION_START, nextService().action)
    }
}

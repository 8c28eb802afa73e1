/*
 * Checks small dispatch helpers and dialogs one at a time inside a DesignActivity built by
 * Robolectric. CallbackDispatcher takes a kind number, a target and a value and runs the matching
 * callback; RunnableDispatcher does the same with no argument; SerialExecutor hands tasks on one
 * at a time. Each test builds its view or dialog, triggers it by a click, invoke or run, and
 * checks the callback's effect, the started intent or the dialog that opened. The kinds used are
 * 0, 4 and 9 for CallbackDispatcher and 0, 4 and 5 for RunnableDispatcher; kind 2 appears only to
 * show that a wrong target type throws.
 */
package com.tormerex.app

import android.content.Intent
import android.graphics.Typeface
import android.view.ViewGroup
import android.window.OnBackInvokedCallback
import androidx.fragment.app.FragmentActivity
import app.dispatch.CallbackDispatcher
import app.task.FontCallback
import app.task.RunnableDispatcher
import com.tormerex.app.ui.activity.design.DesignActivity
import com.tormerex.app.ui.dialog.GisSearchDialog
import com.tormerex.app.ui.dialog.RequestTransporterSelectionDialog
import com.tormerex.app.ui.fragment.delivery.DeliveryRoutingDialog
import com.tormerex.app.ui.fragment.delivery.DeliveryViewModel
import com.tormerex.app.ui.view.XAddressComplete
import com.tormerex.app.ui.view.XButton
import com.tormerex.app.ui.view.XDeliveryButtons
import com.tormerex.app.ui.view.XDialog
import com.tormerex.app.ui.view.XMapAddress
import executor.SerialExecutor
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.neshan.common.model.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import strictmode.PolicyViolation

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    /**
     * One activity per test instance; its dialogs and views are created against it, and its shadow
     * records started activities.
     */
    private val activity = Robolectric.buildActivity(DesignActivity::class.java).setup().get()

    /**
     * Collects the XButtons among the direct children of the dialog's first content view, in
     * layout order; buttons nested deeper are not found, and the tests index into this list.
     */
    private fun buttons(dialog: XDialog) = (dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { content -> (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<XButton>() }

    @Test
    fun transporterPickReachesTheCallbackAndClosesTheDialog() {
        var picked: Any? = null
        val xDialog = XDialog(activity).apply { show() }
        // Kind 0 hands the driver to the dialog's callback and dismisses the given XDialog, as the
        // two assertions show.
        CallbackDispatcher(0, RequestTransporterSelectionDialog { picked = it }, xDialog).invoke(driver)
        assertSame(driver, picked)
        assertFalse(xDialog.isShowing)
    }

    @Test
    fun routeButtonOpensTheFirstDestinationInThatApp() {
        val dialog = DeliveryRoutingDialog(activity, delivery("d1", "run")).apply { show() }
        // The second button is expected to open the first destination as a geo: view intent
        // limited to one package, then close the dialog.
        buttons(dialog)[1].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Coordinates of toLocations[0] from TestData; the second destination is not used.
        assertEquals("geo:35.75,51.41?q=35.75,51.41", intent.dataString)
        assertEquals("com.waze", intent.`package`)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun addressLabelTellsTheType() {
        val view = XAddressComplete(activity)
        // The address type picks the label: orig, dest and fav each give their own text, and copy
        // changes only the type of origin.
        listOf(origin to "مبدأ", destination to "مقصد", origin.copy(type = "fav") to "منتخب").forEach { (address, label) ->
            view.setAddress(address)
            assertEquals(label, view.label.text.toString())
        }
    }

    @Test
    fun routingButtonOpensTheRoutingDialog() {
        val view = XDeliveryButtons(activity)
        // update binds the delivery; the first child is the button that opens routing.
        view.update(delivery("d1", "run"), DeliveryViewModel())
        (view.getChildAt(0) as XButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DeliveryRoutingDialog
        // The routing dialog shows exactly three XButtons at its top level.
        assertEquals(3, buttons(dialog).size)
    }

    @Test
    fun gisAddressMovesTheMapAndShowsItsText() {
        // Set as content so the view is attached and its map starts; waiting for zoom 16 lets the
        // map finish starting before the search result moves it.
        val view = XMapAddress(activity).also { activity.setContentView(it) }
        await { view.map.mapView.zoom == 16f }
        val dialog = GisSearchDialog(activity).apply { show() }
        // Kind 4 takes the picked address: it dismisses the search dialog, centres the map on the
        // address and shows its name, which arrives later, hence the await.
        CallbackDispatcher(4, view, dialog).invoke(destination)
        assertFalse(dialog.isShowing)
        assertEquals(LatLng(35.75, 51.41), view.map.mapView.cameraTargetPosition)
        await { view.addressText.text.toString() == "Vanak" }
    }

    @Test
    fun otherKindsDropTheFirstEqualElementAndWrongTypesThrow() {
        val removed = Ref.BooleanRef()
        // Kind 9 with element 1 returns false only for the first value equal to 1 and true after;
        // from [1, 2, 1, 3] that drops the first 1 and keeps [2, 1, 3], the BooleanRef recording
        // that the drop has happened.
        assertEquals(listOf(2, 1, 3), listOf(1, 2, 1, 3).filter { CallbackDispatcher(9, removed, 1).invoke(it) as Boolean })
        // Kind 2 with a String target and an activity as argument fails on a cast instead of
        // running.
        assertThrows(ClassCastException::class.java) { CallbackDispatcher(2, "x", activity).invoke(null) }
    }

    @Test
    fun runnableKinds() {
        var typeface: Typeface? = null
        // Kind 0 hands the given Typeface to the font callback.
        RunnableDispatcher(0, object : FontCallback() {
            override fun onTypefaceLoaded(loaded: Typeface) { typeface = loaded }
        }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, typeface)

        RuntimeEnvironment.getApplication().applicationInfo.setEnableOnBackInvokedCallback(true)
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        val callback = OnBackInvokedCallback { }
        // Kind 4 registers the back callback before setup(), on an activity not yet created; once
        // the window exists the callback is found as the top one.
        RunnableDispatcher(4, controller.get(), callback).run()
        controller.setup()
        assertSame(callback, controller.get().window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback)

        val violation = PolicyViolation("reuse")
        // Kind 5 logs the violation under the FragmentStrictMode tag and then throws it.
        assertThrows(PolicyViolation::class.java) { RunnableDispatcher(5, "Fragment F", violation).run() }
        assertSame(violation, ShadowLog.getLogsForTag("FragmentStrictMode").single().throwable)
    }

    @Test
    fun serialExecutorRunsTasksInTurnEvenWhenOneThrows() {
        val queued = ArrayDeque<Runnable>()
        // A queue as the underlying executor lets the test run each handed-over task by hand.
        val executor = SerialExecutor { queued.addLast(it) }
        val ran = mutableListOf<Int>()
        executor.execute { ran += 1; error("task 1 fails") }
        executor.execute { ran += 2 }
        // Only one task is handed over at a time; the second waits inside SerialExecutor until the
        // first finishes.
        assertEquals(1, queued.size)
        // The first task's exception reaches the caller, yet the second task is still handed over,
        // so one failure does not stall the chain.
        assertThrows(IllegalStateException::class.java) { queued.removeFirst().run() }
        queued.removeFirst().run()
        assertEquals(listOf(1, 2), ran)
        // After the last task nothing more is handed over.
        assertEquals(0, queued.size)
    }
}

/*
 * Packs several one-argument callbacks into one Function1 class: the fixed kind selects a static
 * handler, and the two captured values plus the call's argument are cast to that handler's
 * parameter types. Kinds outside 0 to 4 act as a removal predicate whose shared BooleanRef makes
 * only the first matching element yield false.
 */
package app.dispatch

import com.tormerex.app.core.dto.Address2DTO
import com.tormerex.app.core.dto.Person2DTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.ui.dialog.GisSearchDialog
import com.tormerex.app.ui.dialog.RequestTransporterSelectionDialog
import com.tormerex.app.ui.fragment.delivery.DeliveryRoutingDialog
import com.tormerex.app.ui.view.XAddressComplete
import com.tormerex.app.ui.view.XButton
import com.tormerex.app.ui.view.XDeliveryButtons
import com.tormerex.app.ui.view.XDialog
import com.tormerex.app.ui.view.XLabelStatus
import com.tormerex.app.ui.view.XMapAddress
import kotlin.jvm.internal.Ref

// One-argument callback; kind picks the target and first/second are the captured values.
class CallbackDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : Function1<Any?, Any?> {

    /**
     * Casts are checked only here, so values of the wrong type surface as ClassCastException at
     * call time, not at construction.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> RequestTransporterSelectionDialog.onPersonSelected(first as RequestTransporterSelectionDialog, second as XDialog, arg as Person2DTO)
        // Argument order differs by branch: for kinds 1 and 2 the receiving object is second and
        // the data object first, unlike kinds 0, 3 and 4.
        1 -> DeliveryRoutingDialog.onRouteButtonClick(first as Delivery2DTO, second as DeliveryRoutingDialog, arg as XButton)
        2 -> XAddressComplete.applyAddressStatus(first as Address2DTO, second as XAddressComplete, arg as XLabelStatus)
        3 -> XDeliveryButtons.onDeliveryButtonClick(first as XDeliveryButtons, second as Delivery2DTO, arg as XButton)
        4 -> XMapAddress.onGisAddressSelected(first as XMapAddress, second as GisSearchDialog, arg as Address2DTO)
        // Sequence.minus(element): first is the "removed" flag; false once for the element equal to second.
        else -> (first as Ref.BooleanRef).let { removed -> if (!removed.element && arg == second) { removed.element = true; false } else true }
    }
}

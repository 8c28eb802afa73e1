/*
 * Carries the callback that receives the chosen transporter; the static handler closes the dialog
 * and then hands the person on.
 */
package com.tormerex.app.ui.dialog

import com.tormerex.app.core.dto.Person2DTO
import com.tormerex.app.ui.view.XDialog

/**
 * Picks a transporter; the pick reaches onSelected.
 */
class RequestTransporterSelectionDialog(val onSelected: (Person2DTO) -> Unit) {
    companion object {
        fun onPersonSelected(dialog: RequestTransporterSelectionDialog, xDialog: XDialog, person: Person2DTO) {
            // The dialog is dismissed before the callback runs, so the callback sees it already
            // closed.
            xDialog.dismiss()
            dialog.onSelected(person)
        }
    }
}

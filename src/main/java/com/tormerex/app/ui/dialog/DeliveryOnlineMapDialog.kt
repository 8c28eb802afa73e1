/*
 * Declares a dialog type that adds nothing to XDialog's column.
 */
package com.tormerex.app.ui.dialog

import android.content.Context
import com.tormerex.app.ui.view.XDialog

class DeliveryOnlineMapDialog(context: Context) : XDialog(context)

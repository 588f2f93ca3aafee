/*
 * Wraps AlertDialog.Builder so a title, message and two buttons can be set in one chain; each
 * setter returns the same Builder, and show() builds and displays the dialog.
 */
package com.ralvovio.common.widget.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object MessageDialog {
    class Builder(context: Context) {
        private val builder = AlertDialog.Builder(context)

        /**
         * The title and button texts are string resource ids; only the message is plain text.
         */
        fun setTitle(title: Int) = apply { builder.setTitle(title) }

        fun setMessage(message: String) = apply { builder.setMessage(message) }

        fun setPositiveButton(text: Int, listener: DialogInterface.OnClickListener?) = apply { builder.setPositiveButton(text, listener) }

        fun setNegativeButton(text: Int, listener: DialogInterface.OnClickListener?) = apply { builder.setNegativeButton(text, listener) }

        fun show(): AlertDialog = builder.show()
    }
}

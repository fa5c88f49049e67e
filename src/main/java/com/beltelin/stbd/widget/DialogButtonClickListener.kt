/*
 * Callbacks that a dialog host implements to learn which button was pressed.
 */
package com.beltelin.stbd.widget

interface DialogButtonClickListener {
    fun onCancel()
    fun onOk()
}

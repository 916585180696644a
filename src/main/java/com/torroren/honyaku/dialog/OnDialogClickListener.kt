package com.torroren.honyaku.dialog

interface OnDialogClickListener {
    /**
     * Called when Done is tapped. The dialog closes afterwards.
     */
    fun onDoneClick()
}

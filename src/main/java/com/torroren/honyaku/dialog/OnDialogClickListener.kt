package com.torroren.honyaku.dialog

interface OnDialogClickListener {
    /**
     * Called when Done is tapped. The dialog stays open afterwards.
     */
    fun onDoneClick()
}

/*
 * Guards a single cashier launch check: begin claims it only when no check is running and the gate
 * is open, ready holds only during an unclosed check, finish frees it, and close blocks later
 * begins.
 */
package com.pritefen.pos.offline.ui

internal class CashierLaunchGate {
    private var checking = false
    private var closed = false

    fun begin(): Boolean {
        if (checking || closed) return false
        checking = true
        return true
    }

    fun ready(nativeBlocked: Boolean, current: Boolean): Boolean =
        checking && !closed && !nativeBlocked && current

    fun finish() {
        checking = false
    }

    fun close() {
        closed = true
    }
}

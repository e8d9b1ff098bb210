package com.pritefen.pos.offline.domain

// 初始畫面是純狀態函數。
// The initial screen is a pure function of the saved state.
object InitialScreen {
    /**
     * A saved welcome flag always wins. Otherwise welcome shows only with no prior entry, draft or
     * binding.
     */
    fun showWelcome(
        savedWelcome: Boolean,
        enteredBefore: Boolean,
        hasActiveDraft: Boolean,
        hasBinding: Boolean,
    ): Boolean = savedWelcome || (!enteredBefore && !hasActiveDraft && !hasBinding)
}

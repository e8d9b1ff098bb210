/*
 * Holds one member verification challenge, with its token in a char array and a deadline taken
 * from System.nanoTime. parse checks that mode and required agree, along with the fields that each
 * mode needs. status applies status updates, and credentials hands out the PIN and token only
 * while the challenge is live and verified. clear wipes the token. A challenge that is not
 * required starts out verified, so its credentials are available until its 90-second deadline.
 */
package com.pritefen.pos.offline.store

class NativeMemberChallenge private constructor(
    val required: Boolean,
    val mode: Int,
    val id: String?,
    private var token: CharArray?,
    val photoId: Long?,
    val deviceId: Long?,
    private val expiresAt: Long,
) {
    /**
     * Starts as true only when no challenge is required.
     */
    private var verified = !required

    /**
     * The now value must come from the same nanoTime clock as the one passed to parse, and the
     * deadline itself already counts as expired.
     */
    fun live(now: Long = System.nanoTime()): Boolean = now < expiresAt
    fun status(value: String, now: Long = System.nanoTime()) {
        // The expiry check runs before the status is applied. Any value other than "verified"
        // resets verified to false, including "pending", and terminal values also wipe the token.
        require(value in setOf("pending", "verified", "expired", "failed", "consumed"))
        if (!live(now)) throw IllegalStateException("NATIVE_MEMBER_CHALLENGE_EXPIRED")
        verified = value == "verified"
        if (value in setOf("expired", "failed", "consumed")) {
            clear()
            throw IllegalStateException("NATIVE_MEMBER_CHALLENGE_EXPIRED")
        }
    }

    fun credentials(pin: String?, now: Long = System.nanoTime()): NativeMemberCredentials {
        if (!live(now) || !verified) throw IllegalStateException("NATIVE_MEMBER_CHALLENGE_UNVERIFIED")
        // The token is null for challenges that are not required, so their credentials carry a
        // null token.
        return NativeMemberCredentials(pin, token?.concatToString())
    }

    fun clear() {
        token?.fill('\u0000')
        token = null
        verified = false
    }

    override fun toString(): String = "NativeMemberChallenge(mode=$mode, redacted)"

    companion object {
        fun parse(raw: Map<String, Any?>, now: Long = System.nanoTime()): NativeMemberChallenge {
            val required = raw["required"] as? Boolean ?: throw IllegalStateException("NATIVE_MEMBER_CHALLENGE_INVALID")
            val mode = raw.nativeLong("mode")
            // Mode 0 is allowed exactly when no challenge is required: required=true with mode 0
            // fails, and so does required=false with mode 2.
            require(mode in 0..3 && required == (mode != 0L))
            if (!required) return NativeMemberChallenge(false, 0, null, null, null, null, now + 90_000_000_000L)
            val id = raw.nativeText("challengeId")
            val token = raw.nativeText("token")
            require(id.matches(Regex("[a-f0-9]{32}")) && token.matches(Regex("[a-f0-9]{64}")))
            require(raw["status"] == "pending")
            val expires = raw.nativeLong("expiresIn")
            require(expires in 1..90)
            val avatar = raw["avatarUrl"] as? String
            val photo = avatar?.let {
                // The path must match the whole string: "/api/member-identity/photos/42" gives 42,
                // but a leading zero or a query string throws.
                Regex("/api/member-identity/photos/([1-9][0-9]*)").matchEntire(it)?.groupValues?.get(1)?.toLong()
                    ?: throw IllegalStateException("NATIVE_MEMBER_PHOTO_PATH")
            }
            val device = if (raw["deviceId"] != null) raw.nativeLong("deviceId").also { require(it > 0) } else null
            require(mode != 1L || photo != null)
            require(mode !in setOf(2L, 3L) || device != null)
            // expiresIn is in seconds, so 30 gives a deadline of now + 30_000_000_000 nanoseconds.
            return NativeMemberChallenge(true, mode.toInt(), id, token.toCharArray(), photo, device, now + expires * 1_000_000_000L)
        }
    }
}

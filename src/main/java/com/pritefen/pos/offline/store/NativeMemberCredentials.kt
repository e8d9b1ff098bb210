/*
 * Holds an optional six-digit PIN and a 64-character lowercase hex token as char arrays, checked
 * at construction. transport() builds a map from them until clear() zeroes and drops them, after
 * which transport() throws.
 */
package com.pritefen.pos.offline.store

class NativeMemberCredentials(paymentPin: String? = null, token: String? = null) {
    private var pin: CharArray? = paymentPin?.toCharArray()
    private var proof: CharArray? = token?.toCharArray()
    private var cleared = false
    init { require(paymentPin == null || paymentPin.matches(Regex("[0-9]{6}"))) { "NATIVE_MEMBER_PIN" }; require(token == null || token.matches(Regex("[a-f0-9]{64}"))) { "NATIVE_MEMBER_PROOF" } }
    /**
     * Absent values get no key, so both null yields an empty map.
     */
    fun transport(): Map<String, Any> = check(!cleared) { "NATIVE_MEMBER_CREDENTIALS_CLEARED" }.let { buildMap<String, Any> { pin?.let { put("paymentPin", String(it)) }; proof?.let { put("memberIdentityToken", String(it)) } } }
    fun clear() { pin?.fill('\u0000'); proof?.fill('\u0000'); pin = null; proof = null; cleared = true }
    /**
     * Searches nested maps and lists for any secret key name, not values.
     */
    companion object { fun containsSecret(value: Any?): Boolean = when (value) { is Map<*, *> -> value.any { it.key in setOf("paymentPin", "memberIdentityToken", "memberCredentials") || containsSecret(it.value) }; is List<*> -> value.any { containsSecret(it) }; else -> false } }
    override fun toString() = "NativeMemberCredentials(redacted)"
}

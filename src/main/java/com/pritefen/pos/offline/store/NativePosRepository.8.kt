package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val api: NativePosApi,
) {
    private val gate = Mutex()

    @Volatile private var online = false
    @Volatile private var session: NativeEmployeeSession? = null
    suspend fun memberPhoto(
        checkout: NativeMemberCheckout,
        challenge: NativeMemberChallenge,
    ): ByteArray {
      // The gate stays held across the API call, so photo loads and member verification on this
      // repository never overlap.
      gate.withLock {
        // Only a live photo challenge for the checkout's scope is accepted
        // before the image is requested.
        val verified = verifiedSession()
        if (!online || verified.scope != checkout.scope ||
          challenge.mode != 1 || !challenge.live()) {
          throw IllegalStateException("Check failed.")
        }
        val photoId = challenge.photoId ?: error(
          "NATIVE_MEMBER_PHOTO_UNAVAILABLE"
        )
        val value = api.memberPhoto(verified.scope, photoId)
        // The session may have changed while the photo was loading.
        val active = session
        val allowed = active?.scope == verified.scope && online && challenge.live()
        if (allowed) return value
        throw IllegalStateException("NATIVE_MEMBER_NOT_ALLOWED")
      }
    }
    /** Confirms or polls the member challenge, records its status and returns whether it is verified. */
    suspend fun verifyMember(
        checkout: NativeMemberCheckout,
        challenge: NativeMemberChallenge,
        expected: NativeCommandRecord? = null,
    ): Boolean {
      return gate.withLock {
        val verified = verifiedSession()
        requireMemberPending(expected)
        // With an expected record, the checkout must match its operation before any challenge call
        // is made.
        if (expected != null) checkout.requireOriginal(expected.operation())
        val allowed = online && verified.scope == checkout.scope && challenge.live()
        if (!allowed) {
          error("NATIVE_MEMBER_NOT_ALLOWED")
        }
        // Mode 1 challenges are confirmed with the session's CSRF token; any other mode is only
        // polled.
        val status =
          if (challenge.mode == 1) api.memberConfirm(verified.scope, challenge, verified.csrf)
          else api.memberPoll(verified.scope, challenge)
        challenge.status(status)
      // The status is recorded on the challenge first, whatever it is; only the exact string
      // "verified" returns true.
      status == "verified"
      }
    }
}

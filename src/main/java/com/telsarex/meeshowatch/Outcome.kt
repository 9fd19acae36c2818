/*
 * Result of one background check: two order buckets, logged out, or a failure reason.
 */
package com.telsarex.meeshowatch

// What one background check found.
sealed class Outcome {
    data class Ok(val pending: Bucket, val rts: Bucket) : Outcome()
    object LoggedOut : Outcome()
    data class Failed(val why: String) : Outcome()
}

/*
 * Phase is a Variant subtype listing lifecycle states as singleton objects, each named and hashed
 * by its class name.
 */
package app.result

sealed class Phase : Variant() {
    object Idle : Phase()
    object Loading : Phase()
    object Ready : Phase()
    object Failed : Phase()
    object Empty : Phase()
    object Paused : Phase()
    object Cancelled : Phase()
    object Stopped : Phase()
    object Closed : Phase()
}

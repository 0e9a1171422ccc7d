/*
 * Outcome is a Variant subtype whose only declared state is Pending.
 */
package app.result

sealed class Outcome : Variant() {
    object Pending : Outcome()
}

/*
 * Base of the sealed singleton states, whose toString gives the simple class name and whose
 * hashCode derives from it.
 */
package app.result

sealed class Variant {
    object Unset : Variant()

    object Cleared : Variant()

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = this::class.simpleName!!
}

/*
 * Fixed-capacity synchronized LIFO pool: release pushes onto an array-backed stack and acquire
 * pops the most recently released instance.
 */
package app.cache

import androidx.core.util.Pools.Pool

class ClearableObjectPool(capacity: Int) : Pool<Any> {
    private val items = arrayOfNulls<Any>(capacity)
    private var size = 0

    @Synchronized
    override fun release(instance: Any): Boolean {
        // A full pool refuses the instance; nothing checks whether it is already pooled.
        if (size == items.size) return false

        items[size] = instance
        size += 1

        return true
    }

    @Synchronized
    override fun acquire(): Any? {
        if (size == 0) return null

        size -= 1
        val instance = items[size]
        items[size] = null

        return instance
    }

    @Synchronized
    fun clear() {
        for (i in 0 until size) {
            items[i] = null
        }

        size = 0
    }
}

/*
 * Checks that a pool of capacity 2 refuses a third release, hands objects back last in first out,
 * returns null when empty, and that clear drops what it held.
 */
package app.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClearableObjectPoolTest {
    @Test
    fun holdsUpToCapacityAndHandsBackTheLatest() {
        val pool = ClearableObjectPool(2)
        assertTrue(pool.release("a"))
        assertTrue(pool.release("b"))
        assertFalse(pool.release("c"))
        assertEquals("b", pool.acquire())
        assertEquals("a", pool.acquire())
        assertNull(pool.acquire())
        pool.release("d")
        pool.clear()
        assertNull(pool.acquire())
    }
}

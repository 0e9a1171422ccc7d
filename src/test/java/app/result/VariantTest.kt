/*
 * Checks that Phase.Loading prints as its name and Outcome.Pending hashes as its name string.
 */
package app.result

import org.junit.Assert.assertEquals
import org.junit.Test

class VariantTest {
    @Test
    fun printsAndHashesByName() {
        assertEquals("Loading", Phase.Loading.toString())
        assertEquals("Pending".hashCode(), Outcome.Pending.hashCode())
    }
}

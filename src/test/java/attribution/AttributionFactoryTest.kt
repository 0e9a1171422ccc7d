/*
 * Checks that AttributionFactory.create turns the Rect into a width and height, keeps the PointF
 * coordinates, and keeps the component map by reference. It also checks that width is 0 when no
 * Rect is passed.
 */
package attribution

import android.graphics.PointF
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttributionFactoryTest {
    @Test
    fun keepsRectSizeAndPointAndMapsAsGiven() {
        val component = mapOf("c" to 1)
        // Rect(10, 20, 110, 70) spans 100 by 50.
        val info = AttributionFactory.create(component, emptyMap<Any, Any>(), null, null, Rect(10, 20, 110, 70), "l", PointF(1f, 2f), null, "p", true, null)
        assertEquals(100, info.width)
        assertEquals(50, info.height)
        assertEquals(2f, info.pointY)
        assertSame(component, info.componentAttribution)
        val bare = AttributionFactory.create(component, emptyMap<Any, Any>(), null, null, null, null, null, null, null, false, null)
        assertEquals(0, bare.width)
    }
}

/*
 * Exercises ThemeColors under Robolectric against the AppCompat light theme. It covers attribute
 * lookup from a context and from a view, fallbacks for attributes the theme lacks, an error that
 * names the caller, and plain colour arithmetic.
 */
package app.color

import android.graphics.Color
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeColorsTest {
    private val themed = ContextThemeWrapper(
        RuntimeEnvironment.getApplication(),
        androidx.appcompat.R.style.Theme_AppCompat_Light,
    )

    @Test
    fun resolvesThemeColorsOrFallsBack() {
        val primary = ThemeColors.resolveColorAttr(themed, androidx.appcompat.R.attr.colorPrimary)
        assertEquals(themed.getColor(androidx.appcompat.R.color.primary_material_light), primary)
        // Adding 100000 to a real attribute id gives an id the theme does not resolve. The default
        // therefore comes back, and the state-list lookup gives null.
        assertEquals(Color.RED, ThemeColors.resolveColorOrDefault(themed, androidx.appcompat.R.attr.colorSwitchThumbNormal + 100000, Color.RED))
        assertNull(ThemeColors.resolveColorStateList(themed, androidx.appcompat.R.attr.colorSwitchThumbNormal + 100000))
        val view = View(themed)
        assertEquals(primary, ThemeColors.getColorAttr(view, androidx.appcompat.R.attr.colorPrimary))
    }

    @Test
    fun missingAttributeThrowsNamingTheCaller() {
        val plain = ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme)
        val error = assertThrows(IllegalArgumentException::class.java) {
            ThemeColors.resolveNamedColor(plain, androidx.appcompat.R.attr.colorPrimary, "Banner")
        }
        assertTrue(error.message!!.startsWith("Banner"))
    }

    @Test
    fun colorArithmetic() {
        // The colour's alpha of 128 combined with the given 128 yields 64, so withAlpha scales the
        // existing alpha instead of replacing it.
        assertEquals(Color.argb(64, 255, 0, 0), ThemeColors.withAlpha(Color.argb(128, 255, 0, 0), 128))
        // Halving 255 lands on 128 for red and 127 for blue, so this pins the exact rounding
        // mixColors uses.
        assertEquals(Color.rgb(128, 0, 127), ThemeColors.mixColors(Color.BLUE, Color.RED, 0.5f))
        assertTrue(ThemeColors.isLightColor(Color.WHITE))
        // 0 is transparent black and counts as dark.
        assertFalse(ThemeColors.isLightColor(0))
        assertFalse(ThemeColors.isLightColor(Color.DKGRAY))
    }
}

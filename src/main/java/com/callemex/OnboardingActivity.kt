/*
 * Runs the onboarding pager: a ViewPager2 over OnboardingPages.pages with a row of dot indicators,
 * a next/done button and a skip link. Each page selection resizes the dots, swaps the button icon,
 * restarts a 2000 ms auto-advance timer and calls adapter.prefetch for that position. Skipping, or
 * advancing from the last page by button or timer, calls finishOnboarding, which records
 * completion through PropertyId and opens ReactPageActivity once.
 */
package com.callemex

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callemex.nativemodules.ReactPageActivity
import onboarding.OnboardingAdapter
import onboarding.OnboardingPages
import onboarding.PropertyId

class OnboardingActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var dots: LinearLayout
    private lateinit var action: ImageView
    private lateinit var skip: TextView

    /**
     * Set by finishOnboarding so a skip tap and an auto-advance arriving together start
     * ReactPageActivity only once.
     */
    private var finishing = false
    private val handler = Handler(Looper.getMainLooper())
    private val pages = OnboardingPages.pages
    private val autoAdvance = Runnable { advancePage() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout draws edge to edge, and the insets listener below pads the skip link by the
        // top system-bar inset and lifts the footer.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_onboarding)

        pager = findViewById(R.id.pager)
        dots = findViewById(R.id.dots)
        action = findViewById(R.id.action)
        skip = findViewById(R.id.skip)

        val footer = findViewById<View>(R.id.bottom_bar)

        buildDots()

        val adapter = OnboardingAdapter(pages)
        pager.adapter = adapter

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { _, windowInsets ->
            val sb = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            skip.setPadding(skip.paddingLeft, sb.top, skip.paddingRight, skip.paddingBottom)
            // Footer margin is 36 dp plus the bottom system-bar inset. For example, at density 2.0
            // with a 48 px inset it is 72 + 48 = 120 px. Reassigning layoutParams then requests a
            // new layout.
            val margin = (36 * resources.displayMetrics.density).toInt() + sb.bottom
            (footer.layoutParams as FrameLayout.LayoutParams).bottomMargin = margin
            footer.layoutParams = footer.layoutParams
            // attachTo runs after the pager's next layout pass, each time insets are dispatched.
            pager.post { adapter.attachTo(pager) }
            windowInsets
        }

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                // Stop auto-advancing while the user drags the pager
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) handler.removeCallbacks(autoAdvance)
            }
            override fun onPageSelected(position: Int) {
                updateIndicators(position)
                // Every selection, swipes included, restarts the full delay, so each page gets
                // 2000 ms.
                scheduleAutoAdvance()
                (pager.getChildAt(0) as? RecyclerView)?.let { recycler ->
                    recycler.post { adapter.prefetch(recycler, position) }
                }
            }
        })

        pager.post {
            // The pager's first child is treated as its RecyclerView. The safe cast skips the
            // overscroll change and the first prefetch if it is not one.
            val recycler = pager.getChildAt(0) as? RecyclerView
            recycler?.overScrollMode = View.OVER_SCROLL_NEVER
            recycler?.post { adapter.prefetch(recycler, 0) }
        }

        skip.setOnClickListener { finishOnboarding() }
        action.setOnClickListener { advancePage() }

        updateIndicators(0)
        scheduleAutoAdvance()
    }

    private fun scheduleAutoAdvance() {
        // Removing first keeps at most one auto-advance pending.
        handler.removeCallbacks(autoAdvance)
        handler.postDelayed(autoAdvance, AUTO_ADVANCE_MS)
    }

    private fun advancePage() {
        val pos = pager.currentItem
        // From the last page, advancing ends onboarding instead of moving. With 4 pages lastIndex
        // is 3, and with an empty list it is -1, so it always finishes.
        if (pos >= pages.lastIndex) {
            finishOnboarding()
        } else {
            pager.setCurrentItem(pos + 1, true)
        }
    }

    private fun buildDots() {
        dots.removeAllViews()
        val density = resources.displayMetrics.density
        val gap = (3 * density).toInt()
        // Creates one 8×6 dp dot per page, with a 3 dp gap before every dot but the first. Colors
        // and the selected width are applied later by updateIndicators.
        repeat(pages.size) { index ->
            val dot = View(this)
            val params = LinearLayout.LayoutParams((8 * density).toInt(), (6 * density).toInt())
            if (index > 0) params.marginStart = gap
            dots.addView(dot, params)
        }
    }

    private fun updateIndicators(position: Int) {
        val density = resources.displayMetrics.density
        val active = ContextCompat.getColor(this, R.color.dot_active)
        val inactive = ContextCompat.getColor(this, R.color.dot_inactive)
        for (index in 0 until dots.childCount) {
            val dot = dots.getChildAt(index)
            val selected = index == position
            val lp = dot.layoutParams as LinearLayout.LayoutParams
            // The selected dot widens to 22 dp and the others stay 8 dp. At density 3.0 that is 66
            // px versus 24 px.
            lp.width = ((if (selected) 22 else 8) * density).toInt()
            dot.layoutParams = lp
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 4 * density
                setColor(if (selected) active else inactive)
            }
        }
        val isLast = pages[position].isLastPage
        action.setImageResource(if (isLast) R.drawable.ic_onboarding_done else R.drawable.ic_onboarding_next)
        action.contentDescription = getString(if (isLast) R.string.onboarding_start else R.string.onboarding_next)
    }

    private fun finishOnboarding() {
        if (finishing || isFinishing) return
        finishing = true
        // The timer is cancelled before leaving, so it cannot call advancePage after completion is
        // recorded.
        handler.removeCallbacks(autoAdvance)
        PropertyId.setOnboardingCompleted(this)
        startActivity(ReactPageActivity.createIntent(this))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Back presses do nothing here, so onboarding completes only through finishOnboarding.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {}

    companion object {
        private const val AUTO_ADVANCE_MS = 2000L
    }
}

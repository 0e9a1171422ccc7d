package onboarding

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callemex.R

/** Whether the user has been through onboarding, kept in SharedPreferences. */
object PropertyId {
    private const val PREFS = "onboarding"
    private const val COMPLETED = "completed"

    fun isOnboardingCompleted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(COMPLETED, false)

    fun setOnboardingCompleted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(COMPLETED, true).apply()
    }
}

class OnboardingPage(val image: Int, val isLastPage: Boolean = false)

object OnboardingPages {
    val pages = listOf(
        OnboardingPage(R.drawable.onboarding_page_1),
        OnboardingPage(R.drawable.onboarding_page_2),
        OnboardingPage(R.drawable.onboarding_page_3, isLastPage = true),
    )
}

/** Shows each page's image; images are loaded once and kept. */
class OnboardingAdapter(private val pages: List<OnboardingPage>) : RecyclerView.Adapter<OnboardingAdapter.PageHolder>() {
    class PageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    private val images = HashMap<Int, Drawable>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false) as ImageView)

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        holder.image.setImageDrawable(image(holder.image.context, position))
    }

    override fun getItemCount() = pages.size

    /** Once the pager is laid out, keeps the neighbouring pages laid out beside the shown one. */
    fun attachTo(pager: ViewPager2) {
        pager.offscreenPageLimit = 1
    }

    /** Loads the next page's image before a swipe shows it. */
    fun prefetch(recycler: RecyclerView, position: Int) {
        if (position + 1 < pages.size) image(recycler.context, position + 1)
    }

    private fun image(context: Context, position: Int): Drawable =
        images.getOrPut(position) { ContextCompat.getDrawable(context, pages[position].image)!! }
}

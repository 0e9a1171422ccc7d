/*
 * Shows a URL in a full-screen WebView under a custom title bar and reports failed loads by
 * revealing that bar. onCreate reads the title and URL from the intent extras. Whether a non-blank
 * title was supplied decides everything after that: the window style, whether the bar starts
 * visible, and whether its text can change. The WebViewClient callbacks and a blank URL both end
 * in onLoadFailed. It sets the loadFailed flag, which onPageFinished and onBackPressed read later,
 * and it re-shows the bar and the system bars.
 */
package com.callemex.nativemodules

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.resources.DrawableIds

class WebPageActivity : AppCompatActivity() {

    private lateinit var root: LinearLayout
    private lateinit var titleBar: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var webView: WebView
    /**
     * Set by onLoadFailed and never cleared. Once true, back presses close the activity instead of
     * walking WebView history, and onPageFinished stops hiding the title bar.
     */
    private var loadFailed = false
    /**
     * True when the intent carried a non-blank title. It keeps the title bar visible the whole
     * time and keeps the given title from being replaced by the failure message.
     */
    private var hasTitle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rawTitle = intent.getStringExtra("WebTitle").orEmpty().trim()
        hasTitle = rawTitle.isNotEmpty()
        // A blank title falls back to the failure message, so the bar already has text if it is
        // shown for a failed load.
        val title = rawTitle.ifBlank { "页面加载失败" }
        val url = intent.getStringExtra("WebUrl").orEmpty()
        // With a title, the system bars stay visible. Without one, they are hidden and can be
        // revealed briefly by swiping, and the title bar starts out gone.
        if (hasTitle) applyFullscreenStyle() else applyTitleBarStyle()

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.WHITE)
        }

        titleBar = createTitleBar(title).also {
            if (!hasTitle) it.visibility = View.GONE
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (!loadFailed && !hasTitle) hideTitleBar()
                }

                // This older error overload does nothing; main-frame failures arrive through the
                // request-based overloads below.
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?,
                ) = Unit

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?,
                ) {
                    // Only main-frame responses with status 400 or above count as a failure. A
                    // null response becomes 0 and is ignored, as are errors on subresources.
                    if ((request?.isForMainFrame == true) && (errorResponse?.statusCode ?: 0) >= 400) {
                        onLoadFailed()
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    if (request?.isForMainFrame == true) {
                        onLoadFailed()
                    }
                }
            }
        }

        root.addView(titleBar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // A height of 0 with weight 1 gives the WebView all the vertical space left below the
        // title bar.
        root.addView(webView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        // Both window styles turn off decorFitsSystemWindows, so the bar is padded by the
        // status-bar height to keep its contents from drawing under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(titleBar, ::applyInsetsPadding)
        setContentView(root)

        // A missing or blank URL is treated as a failed load, so the failure bar is shown instead
        // of an empty page.
        if (url.isBlank()) {
            onLoadFailed()
            return
        }
        webView.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // After a failure, back skips the WebView history and closes the activity. The
        // isInitialized check guards the lateinit WebView.
        if (::webView.isInitialized && webView.canGoBack() && !loadFailed) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    private fun createTitleBar(title: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)

            val row = LinearLayout(this@WebPageActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.WHITE)
            }

            val backButton = FrameLayout(this@WebPageActivity).apply {
                setOnClickListener { onBackClicked(this@WebPageActivity, it) }
                isClickable = true
                isFocusable = true
                addView(
                    ImageView(this@WebPageActivity).apply {
                        setImageResource(DrawableIds.icon)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        marginStart = dpToPx(20)
                    },
                )
            }

            titleText = TextView(this@WebPageActivity).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(Color.parseColor("#071D18"))
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            val spacer = FrameLayout(this@WebPageActivity)
            // The back button and the spacer are both 56dp wide, so the weighted title stays
            // centred on the full row width.
            row.addView(backButton, LinearLayout.LayoutParams(dpToPx(56), ViewGroup.LayoutParams.MATCH_PARENT))
            row.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            row.addView(spacer, LinearLayout.LayoutParams(dpToPx(56), ViewGroup.LayoutParams.MATCH_PARENT))

            addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(56),
            ))
        }
    }

    private fun onBackClicked(activity: WebPageActivity, view: View) {
        activity.finish()
    }

    private fun showTitleBar() {
        titleBar.visibility = View.VISIBLE
    }

    private fun hideTitleBar() {
        // A titled page never hides its bar.
        if (hasTitle) return
        titleBar.visibility = View.GONE
    }

    private fun applyInsetsPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        view.setPadding(0, statusBarInsets.top, 0, 0)
        return insets
    }

    private fun applyFullscreenStyle() {
        // Content is drawn edge to edge. The status bar is transparent and the system bars are
        // kept visible with dark icons on a light background.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.WHITE
        disableContrastEnforcement()

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
        insetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun applyTitleBarStyle() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        disableContrastEnforcement()

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        // Hides the system bars when there is no title. onLoadFailed later shows them again
        // together with the title bar.
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun disableContrastEnforcement() {
        // These contrast properties exist only from API 29 (Q), so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }

    /**
     * The result is truncated toward zero. For example, at density 2.75, 56dp gives 154px and 24dp
     * gives 66px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * The flag is set at once, before the posted UI update runs. This means a back press that
     * arrives in between already sees the failure.
     */
    private fun onLoadFailed() {
        loadFailed = true
        // View changes go through runOnUiThread so they run on the UI thread whichever path called
        // this. The bars hidden by applyTitleBarStyle are also restored here.
        runOnUiThread {
            if (!hasTitle) {
                titleText.text = "页面加载失败"
            }
            showTitleBar()
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/*
 * Checks WebPageActivity's title bar, its failure state and its back handling by walking the view
 * tree and calling the WebViewClient directly. Page sets up the activity with URL and title
 * extras. It then finds the bar, title, back control and WebView by child position, so it depends
 * on the layout order: root first holds the bar and then the web view, and the bar's first row
 * holds back and then the title. request and httpStatus build main-frame or sub-resource requests
 * and HTTP error responses to feed the client.
 */
package com.callemex.nativemodules

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.bridge2.ActivityTracker
import app.resources.DrawableIds
import com.callemex.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageActivityTest {
    private class Page(url: String, title: String?) {
        val activity: WebPageActivity = Robolectric.buildActivity(WebPageActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WebPageActivity::class.java).putExtra("WebUrl", url).putExtra("WebTitle", title)).setup().get()
        /**
         * The first child of android.R.id.content is the activity's root view.
         */
        private val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val bar = root.getChildAt(0) as LinearLayout
        val web = root.getChildAt(1) as WebView
        private val row = bar.getChildAt(0) as LinearLayout
        /**
         * A getter, so text changed by later callbacks is seen.
         */
        val title get() = (row.getChildAt(1) as TextView).text.toString()
        val back get() = row.getChildAt(0) as ViewGroup
        val client get() = shadowOf(web).webViewClient

        /**
         * The URL is the web view's current one; only isForMainFrame differs between calls.
         */
        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(web.url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        /**
         * Only the status and the frame flag matter to the assertions; the response body is null.
         */
        fun httpStatus(status: Int, mainFrame: Boolean) =
            client.onReceivedHttpError(web, request(mainFrame), WebResourceResponse("text/html", "utf-8", status, "x", emptyMap(), null))
    }

    // Robolectric's WebView records the load and fetches nothing; the client's callbacks stand for the load.
    private val url = "http://127.0.0.1:8080/page"

    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun aTitledBarShowsItsTitleAndStays() {
        // The title is trimmed, so " Help " shows as "Help".
        val page = Page(url, " Help ")
        assertEquals(url, shadowOf(page.web).lastLoadedUrl)
        assertEquals("Help", page.title)
        // With a title, the bar stays visible and keeps its title even after a main-frame HTTP
        // 500.
        page.client.onPageFinished(page.web, url)
        page.httpStatus(500, mainFrame = true)
        assertEquals(listOf(View.VISIBLE, "Help"), listOf(page.bar.visibility, page.title))
    }

    @Test
    fun anUntitledBarHidesOnLoadAndShowsOnMainFrameFailure() {
        val page = Page(url, null)
        // Without a title the bar starts hidden, and sub-resource errors plus a finished load keep
        // it hidden.
        assertEquals(View.GONE, page.bar.visibility)
        page.httpStatus(404, mainFrame = false)
        page.client.onReceivedError(page.web, page.request(false), null as WebResourceError?)
        page.client.onPageFinished(page.web, url)
        assertEquals(View.GONE, page.bar.visibility)
        // A main-frame HTTP error shows the bar with the failure title, and a later finished load
        // does not hide it again.
        page.httpStatus(400, mainFrame = true)
        assertEquals(listOf(View.VISIBLE, "页面加载失败"), listOf(page.bar.visibility, page.title))
        page.client.onPageFinished(page.web, url)
        assertEquals(View.VISIBLE, page.bar.visibility)
        // With an empty title, a main-frame load error also shows the bar.
        val errored = Page(url, "")
        errored.client.onReceivedError(errored.web, errored.request(true), null as WebResourceError?)
        assertEquals(View.VISIBLE, errored.bar.visibility)
    }

    @Test
    fun aBlankUrlFailsAtOnce() {
        // A URL of only spaces shows the failure state at once, without any client callback.
        val page = Page(" ", null)
        assertEquals(listOf(View.VISIBLE, "页面加载失败"), listOf(page.bar.visibility, page.title))
    }

    @Test
    fun backStepsThroughHistoryUnlessTheLoadFailed() {
        val page = Page(url, "T")
        // With history, back calls goBack and keeps the page open.
        shadowOf(page.web).setCanGoBack(true)
        @Suppress("DEPRECATION") page.activity.onBackPressed()
        assertEquals(1, shadowOf(page.web).goBackInvocations)
        assertFalse(page.activity.isFinishing)
        page.httpStatus(502, mainFrame = true)
        // After a main-frame failure, back finishes the page even though canGoBack is still true.
        @Suppress("DEPRECATION") page.activity.onBackPressed()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun theBackArrowClosesThePage() {
        val page = Page(url, "T")
        // The icon id reaches the view through DrawableIds and must equal ic_web_back; the back
        // control's first child is created from it.
        assertEquals(R.drawable.ic_web_back, DrawableIds.icon)
        assertEquals(DrawableIds.icon, shadowOf((page.back.getChildAt(0) as ImageView).drawable).createdFromResId)
        page.back.performClick()
        assertTrue(page.activity.isFinishing)
    }
}

package com.telsarex.meeshowatch

import android.content.Context
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Loads the supplier home in a hidden WebView and runs the fetch script in it.
 * Returns an [Outcome]. If the load ends on the login page, we report [Outcome.LoggedOut].
 */
object Fetcher {

    /**
     * The WebView is created and driven on the main thread.
     */
    suspend fun check(ctx: Context): Outcome = withContext(Dispatchers.Main) {
        val web = WebView(ctx.applicationContext)
        // Hitting the 90 s limit yields null, which becomes Failed; a main-frame load error thrown
        // through loaded becomes Failed too.
        try { withTimeoutOrNull(90_000) { run(web, ctx) } ?: Outcome.Failed("timed out") }
        catch (e: Exception) { Outcome.Failed(e.message ?: "error") }
        finally {
            // Persist the session cookies to disk so the next check can reuse them.
            CookieManager.getInstance().flush()
            web.stopLoading(); web.destroy()
        }
    }

    internal suspend fun run(web: WebView, ctx: Context): Outcome {
        Web.setup(web, ctx)
        val loaded = CompletableDeferred<Unit>()
        val result = CompletableDeferred<String>()

        // The fetch script reports back by calling MWCheck.onResult.
        web.addJavascriptInterface(object {
            @JavascriptInterface fun onResult(s: String) { result.complete(s) }
        }, "MWCheck")

        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String) { loaded.complete(Unit) }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // No connectivity etc. — but only for the main frame; ignore
                // subresource hiccups so a single asset can't fail the whole check.
                if (r.isForMainFrame) loaded.completeExceptionally(RuntimeException("no internet / page error"))
            }
        }

        web.loadUrl(Web.home(ctx))
        // Only the first onPageFinished counts, because complete on an already finished deferred
        // does nothing.
        loaded.await()
        // Let the SPA redirect before we judge the URL.
        delay(6_000)
        val url = web.url.orEmpty()
        // Learn the supplier from whatever page we landed on.
        Web.learnFromUrl(ctx, url)
        if (Orders.isLogin(url)) return Outcome.LoggedOut
        // No board identity yet: setup has to be finished from the open app.
        if (Web.ident(ctx) == null) return Outcome.Failed("open the app once to finish setup")

        web.evaluateJavascript(Web.fetchJs(ctx), null)
        // If the script never calls back, the 90 s timeout in check ends this wait.
        val raw = result.await()
        // Also learn the supplier reported by this fetch.
        try {
            val s = JSONObject(raw).optJSONObject("supplier")
            if (s != null) Web.learnSupplier(ctx, s.optString("ident"), s.optString("id"), s.optString("name"))
        } catch (_: Exception) {}
        Prefs.sp(ctx).edit().putString(Prefs.DEBUG_CHECK, Orders.debug(raw)).apply()
        return Orders.interpret(raw)
    }
}

package com.telsarex.meeshowatch

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import org.json.JSONObject

/** The supplier panel: its pages, the WebView settings it needs, and what it teaches us. */
object Web {
    const val PANEL = "https://supplier.meesho.com"

    /** The panel is a JavaScript app that keeps its session in cookies and DOM storage. */
    @SuppressLint("SetJavaScriptEnabled")
    fun setup(web: WebView, ctx: Context) {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
    }

    // Panel paths are /panel/v3/new/{tab}/{supplierId}/…, with "root" until the supplier is known.
    private fun page(ctx: Context, tab: String) =
        "$PANEL/panel/v3/new/$tab/${Prefs.sp(ctx).getString(Prefs.SUP_ID, null) ?: "root"}/"

    fun home(ctx: Context) = page(ctx, "home")

    fun orders(ctx: Context) = page(ctx, "fulfillment") + "orders/pending"

    fun learnFromUrl(ctx: Context, url: String) {
        Orders.supplierFromUrl(url)?.let { Prefs.sp(ctx).edit().putString(Prefs.SUP_ID, it).apply() }
    }

    /** Empty values never overwrite what is known. */
    fun learnSupplier(ctx: Context, ident: String, id: String, name: String) {
        val e = Prefs.sp(ctx).edit()
        if (ident.isNotEmpty()) e.putString(Prefs.SUP_IDENT, ident)
        if (id.isNotEmpty()) e.putString(Prefs.SUP_ID, id)
        if (name.isNotEmpty()) e.putString(Prefs.SUP_NAME, name)
        e.apply()
    }

    fun ident(ctx: Context): String? = Prefs.sp(ctx).getString(Prefs.SUP_IDENT, null)?.takeIf { it.isNotEmpty() }

    /**
     * Asks the panel's own orders API, from inside the logged-in page, for the pending (1) and
     * ready-to-ship (3) buckets and reports once through MWCheck.onResult; a failed request still
     * reports, with code 0.
     */
    fun fetchJs(ctx: Context): String {
        val sp = Prefs.sp(ctx)
        val sd = JSONObject().put("identifier", ident(ctx).orEmpty())
            .put("id", sp.getString(Prefs.SUP_ID, "")).put("name", sp.getString(Prefs.SUP_NAME, ""))
        return """
            (async () => {
              const sd = $sd;
              const get = async (status) => {
                try {
                  const r = await fetch('/api/fulfillment/orders', { method: 'POST', credentials: 'include',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ supplier_details: sd, status: status, page: 1, page_size: 100 }) });
                  let body = null; try { body = JSON.parse(await r.text()); } catch (e) {}
                  return { code: r.status, body: body };
                } catch (e) { return { code: 0, error: String(e) }; }
              };
              const [p, r] = await Promise.all([get(${Orders.PENDING}), get(${Orders.RTS})]);
              MWCheck.onResult(JSON.stringify({ href: location.href, '${Orders.PENDING}': p, '${Orders.RTS}': r,
                supplier: { ident: sd.identifier, id: sd.id, name: sd.name } }));
            })();
        """.trimIndent()
    }
}

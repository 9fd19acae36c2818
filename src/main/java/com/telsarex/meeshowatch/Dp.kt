package com.telsarex.meeshowatch

import android.content.Context

/** dp → px for the views built in code. */
fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

@JvmName("dpOf")
fun Context.dp(v: Int) = dp(this, v)

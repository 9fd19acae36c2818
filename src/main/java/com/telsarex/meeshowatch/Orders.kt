package com.telsarex.meeshowatch

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Parses Meesho's panel order payloads into typed orders. */
object Orders {
    // Multiplex keys for the pending bucket (1) and the ready-to-ship bucket (3).
    const val PENDING = 1
    const val RTS = 3

    // Carrier id → name. Used when no courier name field is present and only carrier_id is returned.
    private val CARRIERS = mapOf(
        19 to "Valmo",
        4 to "Xpressbees",
        1 to "Delhivery", 2 to "Delhivery",
        3 to "Ecom Express",
        5 to "Shadowfax",
        6 to "Bluedart",
        7 to "DTDC",
        8 to "Ekart",
    )

    // Carrier inferred from the AWB tracking-number prefix.
    // Checked in order; first matching prefix wins.
    private val AWB_PREFIX = listOf(
        "VL" to "Valmo",
        "DLVEX" to "Delhivery", "DEL" to "Delhivery",
        "XB" to "Xpressbees",
        "ECOM" to "Ecom Express", "EC" to "Ecom Express",
        "SF" to "Shadowfax",
        "BLU" to "Bluedart",
        "DTDC" to "DTDC",
        "EKT" to "Ekart",
        "GT" to "Gati",
    )

    private val ID_KEYS = listOf("sub_order_num", "sub_order_id", "suborder_num", "sub_order_no")

    /**
     * Parses one bucket body of the panel multiplex payload. Each bucket's body holds the orders
     * (and a `total_count` at the root or a `count` under `data`).
     */
    fun parse(body: JSONObject?): Bucket {
        if (body == null) return Bucket(0, emptyList())
        val data = body.optJSONObject("data")

        // Find order objects wherever they live in the payload instead of betting on one path.
        val seen = ArrayList<Order>()
        for (it in orderObjects(body)) {
            // When several id keys are present, ID_KEYS order decides which one is used. Objects
            // with no non-empty id are skipped.
            val id = ID_KEYS.firstNotNullOfOrNull { k -> str(it, k).takeIf { s -> s.isNotEmpty() } } ?: continue
            // Duplicate ids keep the first occurrence. The check scans the whole list each time,
            // so cost grows with the square of the order count.
            if (seen.any { o -> o.id == id }) continue
            // Names are truncated to 60 characters below.
            val name = str(it, "name").ifEmpty { "Order $id" }
            seen.add(Order(
                id = id,
                name = name.take(60),
                qty = it.optInt("quantity", 1).coerceAtLeast(1),
                dispatch = str(it, "expected_dispatch_date_iso"),
                slaBreach = str(it, "sla_status").contains("breach"),
                courier = courier(it),
                awb = str(it, "awb"),
                labelPending = labelPending(it),
                pickedUp = it.optBoolean("picked_up_from_seller"),
                created = str(it, "created_iso"),
            ))
        }
        // Read the root total_count first, fall back to data.count, else the parsed size.
        val total = when {
            // A key that is present but null falls through to the next source instead of reading
            // as 0.
            body.has("total_count") && !body.isNull("total_count") -> body.optInt("total_count")
            data != null && data.has("count") && !data.isNull("count") -> data.optInt("count")
            else -> seen.size
        }
        // Use the larger: a count below what we parsed would hide work.
        return Bucket(maxOf(total, seen.size), seen)
    }

    /** Top-level interpreter: maps the multiplex reply to Ok / LoggedOut / Failed. */
    fun interpret(raw: String): Outcome {
        val root = try { JSONObject(raw) } catch (e: Exception) { return Outcome.Failed("bad reply") }
        // The login redirect is checked before any bucket, so it yields LoggedOut even when the
        // bodies look valid.
        if (isLogin(root.optString("href"))) return Outcome.LoggedOut
        val r1 = root.optJSONObject("$PENDING")
        val r3 = root.optJSONObject("$RTS")
        // Any API-level auth rejection means the stored token is dead → re-login.
        val codes = listOf(r1?.optInt("code", -1) ?: -1, r3?.optInt("code", -1) ?: -1)
        // 401 is checked before the other non-200 codes, so an auth rejection in either bucket
        // wins over another error in the other bucket.
        if (codes.any { it == 401 }) return Outcome.LoggedOut
        (codes.firstOrNull { it != 200 })?.let { return Outcome.Failed("HTTP $it") }
        // A missing bucket contributes -1 to codes, which fails the 200 check above, so r1 and r3
        // are non-null by this point.
        val b1 = r1!!.optJSONObject("body")
        val b3 = r3!!.optJSONObject("body")
        if (b1 == null || b3 == null) return Outcome.Failed("unexpected reply")
        return Outcome.Ok(parse(b1), parse(b3))
    }

    /** Read-only summary of a multiplex reply's shape, for diagnosing schema drift. */
    fun debug(raw: String): String {
        // Only the first 200 characters of an unparseable reply are echoed.
        val root = try { JSONObject(raw) } catch (e: Exception) { return "bad reply: ${raw.take(200)}" }
        val out = StringBuilder("page: ${root.optString("href")}\n")
        for (k in listOf(PENDING, RTS)) {
            val r = root.optJSONObject("$k")
            val b = r?.optJSONObject("body")
            val d = b?.optJSONObject("data")
            val list = d?.optJSONArray("subOrders")
            out.append("status $k: http ${r?.optInt("code")} total_count=${b?.opt("total_count")} data.count=${d?.opt("count")} list=${list?.length()}")
            out.append(" keys=${b?.keys()?.asSequence()?.toList()} data.keys=${d?.keys()?.asSequence()?.filter { it != "subOrders" }?.toList()}\n")
            // Walker result vs. the keyed list — if these disagree the schema drifted.
            out.append("  found ${orderObjects(b).size} orders; shape: ${shape(b, 0).take(1200)}\n")
            // At most five sample entries are printed per bucket.
            for (i in 0 until minOf(list?.length() ?: 0, 5)) {
                val o = list!!.optJSONObject(i) ?: continue
                val status = o.keys().asSequence()
                    .filter { f -> listOf("status", "hold", "type", "sub_order_num", "dispatch", "label", "awb", "carrier", "courier").any { f.contains(it, ignoreCase = true) } }
                    .joinToString(", ") { "$it=${o.opt(it)}" }
                out.append("  • $status\n")
            }
        }
        return out.toString()
    }

    /** Courier = named carrier when present, else carrier_id mapped to name, else inferred from the AWB. */
    fun courier(o: JSONObject): String {
        val name = listOf("courier_name", "carrier_name", "shipping_partner", "courier_partner", "logistics_partner")
            .firstNotNullOfOrNull { k -> str(o, k).takeIf { it.isNotEmpty() } }
        if (name != null) return name
        // A missing carrier_id reads as -1, which has no mapping.
        CARRIERS[o.optInt("carrier_id", -1)]?.let { return it }
        // Last resort: infer from the AWB prefix (e.g. "VL…" → Valmo).
        val a = str(o, "awb").uppercase()
        // The first matching prefix wins, so a shorter prefix listed ahead of a longer one would
        // shadow it. Uppercasing lets lowercase AWBs match too.
        AWB_PREFIX.firstOrNull { a.isNotEmpty() && a.startsWith(it.first) }?.second?.let { return it }
        return ""
    }

    /** label_downloaded: true = done, false = pending, null = unknown (field absent). */
    fun labelPending(o: JSONObject): Boolean? =
        if (o.has("label_downloaded") && !o.isNull("label_downloaded")) !o.optBoolean("label_downloaded") else null

    /** Epoch millis from an ISO timestamp (offset form first, then instant form); null on garbage. */
    fun createdMillis(iso: String): Long? {
        // A timestamp with no offset or zone fails both parsers and yields null.
        return runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(iso).toEpochMilli() }
            .getOrNull()
    }

    // Order objects are marked by carrying a suborder-number key; walk the payload
    // until we've collected them. Depth-capped so a weird payload can't loop forever.
    private fun orderObjects(root: Any?, depth: Int = 0, out: MutableList<JSONObject> = ArrayList()): MutableList<JSONObject> {
        // Depth counts both object and array levels, so anything nested more than six containers
        // deep is ignored.
        if (depth > 6) return out
        when (root) {
            is JSONObject -> if (ID_KEYS.any { root.has(it) && !root.isNull(it) }) {
                out.add(root)
            } else {
                for (k in root.keys()) orderObjects(root.opt(k), depth + 1, out)
            }
            is JSONArray -> for (i in 0 until root.length()) orderObjects(root.opt(i), depth + 1, out)
        }
        return out
    }

    /** Serializes orders to a JSON array; the inverse of [fromJson]. "label" is omitted when unknown. */
    fun toJson(list: List<Order>): String = JSONArray(list.map { o ->
        val obj = JSONObject().put("id", o.id).put("name", o.name)
            .put("qty", o.qty).put("dispatch", o.dispatch).put("sla", o.slaBreach)
            .put("courier", o.courier).put("awb", o.awb)
            .put("picked", o.pickedUp)
            .put("created", o.created)
        // An absent key stands for null, which is what fromJson's has("label") check expects.
        o.labelPending?.let { obj.put("label", it) }
        obj
    }).toString()

    /**
     * getString("id") or a non-object entry throws, and then the whole list is discarded and an
     * empty list is returned. qty is not clamped to at least 1 here, unlike in parse.
     */
    fun fromJson(s: String?): List<Order> = try {
        val arr = JSONArray(s ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Order(o.getString("id"), o.optString("name"), o.optInt("qty", 1), o.optString("dispatch"),
                o.optBoolean("sla"), o.optString("courier"), o.optString("awb"),
                if (o.has("label")) o.getBoolean("label") else null, o.optBoolean("picked"),
                o.optString("created"))
        }
    } catch (e: Exception) { emptyList() }

    // Structural (non-leaf-value) shape, depth-capped — for diagnosing schema drift.
    private fun shape(o: Any?, d: Int): String = when {
        // An array is summarised by its first element plus its length, e.g. "[{a,b}]x12". Arrays
        // do not advance d; only objects do.
        o is JSONArray -> if (o.length() == 0) "[]" else "[" + shape(o.opt(0), d) + "]x" + o.length()
        // Objects deeper than level 3 collapse to "{…}", and each object shows at most 40 keys.
        o is JSONObject -> if (d > 3) "{…}" else o.keys().asSequence().take(40).joinToString(",", "{", "}") { k ->
            val v = o.opt(k)
            k + if (v is JSONObject || v is JSONArray) ":" + shape(v, d + 1) else ""
        }
        else -> ""
    }

    /** Supplier id from the panel URL: /panel/v3/new/{tab}/{id}/… — or null. */
    fun supplierFromUrl(url: String): String? =
        Regex("""/panel/v3/new/[a-z_-]+/([A-Za-z0-9]+)/""").find(url)?.groupValues?.get(1)?.takeIf { it != "root" }

    /** href pointing at a login page ⇒ session expired. */
    fun isLogin(url: String): Boolean = url.contains("/login", ignoreCase = true)

    /** The 15-minute slot (floored) containing [minuteOfDay] between 10:00 and 11:59, or null outside that window. */
    fun noonSlot(minuteOfDay: Int): String? {
        // The inclusive range 600..719 covers 10:00 through 11:59.
        if (minuteOfDay !in 600..719) return null
        // Example: 637 → 637 / 15 = 42 → 42 × 15 = 630 → "10:30".
        val floored = minuteOfDay / 15 * 15
        return "%d:%02d".format(floored / 60, floored % 60)
    }

    /** Orders newly arrived since last poll = now minus what we last saw. */
    fun newOnes(orders: List<Order>, seen: Set<String>): List<Order> =
        orders.filterNot { it.id in seen }

    /** "17 Jul" from an ISO date; "" if unparseable. */
    fun shortDate(iso: String): String =
        runCatching {
            // take(10) keeps only the yyyy-MM-dd part, so the time and offset of a full timestamp
            // are ignored.
            LocalDate.parse(iso.take(10))
                .format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
        }.getOrDefault("")

    /** Due-by date has arrived (dispatch date <= today); false if the date is unparseable. */
    fun dueBy(o: Order, today: LocalDate): Boolean =
        runCatching { !LocalDate.parse(o.dispatch.take(10)).isAfter(today) }
            .getOrDefault(false)

    /** One line: "name × qty · by dd MMM" + an SLA flag when breached. Courier elsewhere. */
    fun line(o: Order): String {
        val d = shortDate(o.dispatch)
        return "${o.name}${if (o.qty > 1) " ×${o.qty}" else ""}${if (d.isNotEmpty()) " · by $d" else ""}${if (o.slaBreach) " ⚠️" else ""}"
    }

    /**
     * Non-string values go through toString, so a numeric id 123 becomes "123". A JSON null counts
     * as absent.
     */
    private fun str(o: JSONObject, k: String): String =
        if (o.has(k) && !o.isNull(k)) o.opt(k).toString().trim() else ""
}

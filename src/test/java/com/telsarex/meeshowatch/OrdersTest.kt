/*
 * Plain JUnit tests, with no Robolectric runner, for the pure functions of Orders. interpret turns
 * the combined page reply into an Outcome, and parse pulls a Bucket out of one tab's body. Further
 * functions pick a courier, round-trip orders through JSON and format dates and lines. Fixtures
 * come from reply() here and order() in Support.kt.
 */
package com.telsarex.meeshowatch

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OrdersTest {
    /**
     * Builds the reply interpret reads: the page href plus one entry per tab, "1" for pending and
     * "3" for ready to ship, each holding an HTTP code and a body.
     */
    private fun reply(c1: Int, c3: Int, href: String = "https://supplier.meesho.com/panel/v3/new/fulfillment/77/orders") =
        """{"href":"$href","1":{"code":$c1,"body":{"total_count":4,"data":{"subOrders":[{"sub_order_num":"P1"}]}}},
            "3":{"code":$c3,"body":{"data":{"count":1,"subOrders":[{"sub_order_num":"R1","courier_name":"Valmo"}]}}}}"""

    @Test fun interpretMapsTheReplyToAnOutcome() {
        val ok = Orders.interpret(reply(200, 200)) as Outcome.Ok
        // The pending count is taken from total_count (4) even though only one sub-order is
        // listed. The ready count comes from data.count.
        assertEquals(listOf(4, 1), listOf(ok.pending.count, ok.rts.count))
        assertEquals("Valmo", ok.rts.orders.single().courier)
        // A login href means logged out even when both codes are 200. A 401 in either tab does
        // too, and it wins over a 500 in the other.
        assertEquals(Outcome.LoggedOut, Orders.interpret(reply(200, 200, "https://supplier.meesho.com/login")))
        assertEquals(Outcome.LoggedOut, Orders.interpret(reply(500, 401)))
        assertEquals(Outcome.Failed("HTTP 500"), Orders.interpret(reply(200, 500)))
        assertEquals(Outcome.Failed("bad reply"), Orders.interpret("<html>"))
        // A missing tab "3" is reported as code -1, and a tab without a body as unexpected reply.
        assertEquals(Outcome.Failed("HTTP -1"), Orders.interpret("""{"1":{"code":200,"body":{}}}"""))
        assertEquals(Outcome.Failed("unexpected reply"), Orders.interpret("""{"1":{"code":200},"3":{"code":200,"body":{}}}"""))
    }

    /**
     * The list is found under data.list. Orders are keyed by sub_order_num, not sub_order_id. The
     * duplicate "A" and the empty id are dropped.
     */
    @Test fun parseFindsOrdersByIdKeyAndCountsThem() {
        val b = Orders.parse(JSONObject("""{"total_count":null,"data":{"count":1,"list":[
            {"sub_order_id":"X","sub_order_num":"A","name":"Saree","quantity":0,"sla_status":"breached"},
            {"sub_order_num":"A"},{"sub_order_num":"B","label_downloaded":false},{"sub_order_num":""}]}}"""))
        assertEquals(listOf("A", "B"), b.orders.map { it.id })
        // The expected count of 2 is above data.count (1) and equals the number of distinct orders
        // kept.
        assertEquals(2, b.count)
        val a = b.orders[0]
        // A quantity of 0 becomes 1, and sla_status breached sets slaBreach.
        assertEquals(listOf("Saree", "1", "true"), listOf(a.name, "${a.qty}", "${a.slaBreach}"))
        // label_downloaded false gives labelPending true, while a missing key gives null.
        assertEquals(listOf(null, true), b.orders.map { it.labelPending })
        assertEquals(Bucket(0, emptyList()), Orders.parse(null))
    }

    /**
     * An explicit carrier name wins over a known carrier id. Then a known id, then the awb prefix
     * decide. An unknown id with an unknown prefix gives an empty string.
     */
    @Test fun courierFromNameCarrierIdOrAwbPrefix() {
        assertEquals("Shadowfax", Orders.courier(JSONObject("""{"carrier_name":"Shadowfax","carrier_id":19}""")))
        assertEquals("Valmo", Orders.courier(JSONObject("""{"carrier_id":19}""")))
        assertEquals("Delhivery", Orders.courier(JSONObject("""{"awb":"dlvex123"}""")))
        assertEquals("", Orders.courier(JSONObject("""{"awb":"ZZ1","carrier_id":99}""")))
    }

    @Test fun jsonRoundTripKeepsEveryField() {
        val list = listOf(Order("A", "Saree", 2, "2026-12-10", true, "Valmo", "VL1", false, true, "2026-12-09"),
            order("B"), order("C", label = true))
        assertEquals(list, Orders.fromJson(Orders.toJson(list)))
        // Entries without an id are dropped rather than failing the whole list.
        assertEquals(emptyList<Order>(), Orders.fromJson("""[{"name":"no id"}]"""))
    }

    @Test fun datesAndNoonSlots() {
        // Values below 600 and from 720 have no slot, and the values between round down to a
        // quarter-hour label, for example 637 to 10:30.
        assertEquals(listOf(null, "10:00", "10:30", "11:45", null), listOf(599, 600, 637, 719, 720).map { Orders.noonSlot(it) })
        assertEquals("17 Jul", Orders.shortDate("2026-07-17T10:00:00+05:30"))
        assertEquals("", Orders.shortDate("soon"))
        val today = LocalDate.of(2026, 12, 10)
        // A dispatch time on the same day counts as due. A later day does not, and neither does an
        // empty dispatch.
        assertTrue(Orders.dueBy(order("A", dispatch = "2026-12-10T18:00"), today))
        assertFalse(Orders.dueBy(order("B", dispatch = "2026-12-11"), today) || Orders.dueBy(order("C"), today))
        assertEquals(1_765_324_800_000L, Orders.createdMillis("2025-12-10T00:00:00Z"))
        // A timestamp without a zone offset gives null.
        assertNull(Orders.createdMillis("2025-12-10T00:00"))
        assertEquals("Saree ×2 · by 10 Dec ⚠️", Orders.line(Order("A", "Saree", 2, "2026-12-10", true)))
    }
}

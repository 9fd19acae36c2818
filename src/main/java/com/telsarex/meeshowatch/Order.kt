/*
 * Holds one order as an immutable value, where id, name, qty, dispatch and slaBreach must be
 * given.
 */
package com.telsarex.meeshowatch

/**
 * Optional fields default to empty strings or false, except labelPending, which stays null until
 * set.
 */
data class Order(
    val id: String,
    val name: String,
    val qty: Int,
    val dispatch: String,
    val slaBreach: Boolean, // SLA already missed
    val courier: String = "",
    val awb: String = "",
    val labelPending: Boolean? = null,
    val pickedUp: Boolean = false,
    val created: String = ""
)

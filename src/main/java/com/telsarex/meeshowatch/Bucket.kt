package com.telsarex.meeshowatch

/** Bucketised order list: a count plus the orders in it. */
data class Bucket(val count: Int, val orders: List<Order>)

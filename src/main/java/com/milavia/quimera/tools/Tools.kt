/*
 * Values shared across the tools; referrerUrl holds the install referrer query that
 * FetchReferrerListener stores.
 */
package com.milavia.quimera.tools

object Tools {

	var referrerUrl: String = ""
}

/*
 * Holds one image URL, which AdapterTemplts loads into a cell with Glide.
 */
package com.privevik.araby.templates

data class ItemPhoto(
    val link : String
)

/*
 * Holds a feed entry's media link, media type and row view type.
 */
package com.privevik.araby.comics

data class ItemFbPost(val link : String, val typeMedia : Int, val typeView : Int)

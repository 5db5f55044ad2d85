package com.privevik.araby.templates

/**
 * Search matches name and desc; id takes no part in filtering.
 */
data class ItemTemp(val name : String , val id : Int, val desc : String)

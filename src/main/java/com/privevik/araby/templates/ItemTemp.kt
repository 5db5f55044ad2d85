package com.privevik.araby.templates

/**
 * Search matches name and keywords; id takes no part in filtering.
 */
data class ItemTemp(val name : String , val id : Int, val keywords : String)

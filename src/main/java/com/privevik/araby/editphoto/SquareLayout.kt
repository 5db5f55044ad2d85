/*
 * A FrameLayout that adds no behavior of its own; each constructor force-unwraps the context, so
 * passing null throws a NullPointerException.
 */
package com.privevik.araby.editphoto

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareLayout : FrameLayout {

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)
}

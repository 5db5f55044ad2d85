// Stand-in for BubbleSeekBar (com.xw.repo.BubbleSeekBar) used by the text, height and space dialogs.
// A plain seek bar: the layouts give android:max, and the code only reads and sets the progress.
package com.xw.repo

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * setProgress(Int) and getProgress() come from the platform progress bar, so the callers'
 * `setProgress(x)`, `getProgress()` and `progress` all work unchanged.
 */
class BubbleSeekBar : AppCompatSeekBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}

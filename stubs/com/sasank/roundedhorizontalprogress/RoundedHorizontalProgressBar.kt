// Stand-in for the rounded progress bar widget library, which the registries here do not serve: a
// plain horizontal ProgressBar whose animateProgress animates its progress.
package com.sasank.roundedhorizontalprogress

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class RoundedHorizontalProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun animateProgress(duration: Int, from: Int, to: Int) {
        ObjectAnimator.ofInt(this, "progress", from, to).setDuration(duration.toLong()).start()
    }
}

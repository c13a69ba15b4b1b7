// Stand-in for AndroidX AppCompat, which the registries here serve only as AARs that Maven puts on no
// class path: an AppCompatActivity that is a plain android.app.Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * Accepts any theme, unlike AndroidX, whose AppCompatActivity throws without a Theme.AppCompat
 * one.
 */
open class AppCompatActivity : Activity()

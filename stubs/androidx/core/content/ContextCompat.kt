// Stand-in for AndroidX Core, which the registries here serve only as AARs that Maven puts on no
// class path: checkSelfPermission asks the context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Needs API 23, unlike AndroidX, which calls checkPermission with the process's pid and uid at
     * any level.
     */
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)
}

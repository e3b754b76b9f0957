/*
 * Its get casts target to IndexBackfill, runs backfill and returns the boxed count of written
 * rows.
 */
package suppliers

import java.util.function.Supplier
import local.IndexBackfill

class BoundSupplier(val target: Any, val kind: Int): Supplier<Any?> {
    override fun get(): Any? = (target as IndexBackfill).backfill()
}

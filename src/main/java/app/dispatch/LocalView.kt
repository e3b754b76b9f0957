package app.dispatch

import bundles.TaskBundle
import local.OverlayCache

class LocalView(val remoteDocuments: Any, val mutationQueue: TaskBundle, val overlays: OverlayCache, val indexManager: Any,
                val kind: Int) {
    /** Overlays each key of docs with its last write in batch order (null deletes). */
    fun recalculateOverlays(docs: Map<String, String?>) {
        // A later batch overwrites an earlier one for the same key: batch 1 a=x, then batch 2
        // a=null gives a=null.
        val overlayMap = HashMap<String, String?>()
        // Only the keys of docs are read; writes to other keys are dropped.
        for (batch in mutationQueue.allMutationBatches()) overlayMap += batch.writes.filterKeys { it in docs }
        overlays.saveOverlays(overlayMap)
    }
}

/*
 * Pairs a batch id with a read-only map from path to a nullable value.
 */
package mutation

class MutationBatch(val batchId: Int, val writes: Map<String, String?>) {
    fun keys() = writes.keys
}

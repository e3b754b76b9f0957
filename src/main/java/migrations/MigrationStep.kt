/*
 * Holds one untyped store reference and has no methods of its own.
 */
package migrations

class MigrationStep(val store: Any)

/*
 * Carries the uid that the per-user SQL rows are filtered and keyed by.
 */
package auth

class User(val uid: String)

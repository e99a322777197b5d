/*
 * Declares an open subclass of DataNode that adds no members of its own.
 */
package app.rewards

open class NoOpTaskB : DataNode()

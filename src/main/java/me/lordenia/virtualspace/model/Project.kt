/*
 * Mutable project record whose empty-string defaults allow it to be built with no arguments.
 */
package me.lordenia.virtualspace.model

data class Project (
    var id: String = "",
    var name: String = "",
    var avatar: String = ""
)

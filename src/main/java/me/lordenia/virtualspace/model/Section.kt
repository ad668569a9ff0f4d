/*
 * Mutable section record holding an id and a name, both defaulting to empty strings.
 */
package me.lordenia.virtualspace.model

data class Section (
    var id: String = "",
    var name: String = ""
)

/*
 * Holds three Int values whose equality and hash are computed field by field, so actions with
 * identical values compare equal.
 */
package com.norvenia.stickers.editor

class EditorAction(val itemId: Int, val title: Int, val icon: Int) {

    override fun toString(): String {
        return "EditorAction(itemId=$itemId, title=$title, icon=$icon)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EditorAction) return false
        if (itemId != other.itemId) return false
        if (title != other.title) return false
        if (icon != other.icon) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in itemId, title, icon order with multiplier 31; for example, (1, 2, 3)
        // gives (1*31+2)*31+3 = 1026.
        var result = itemId
        result = 31 * result + title
        result = 31 * result + icon
        return result
    }
}

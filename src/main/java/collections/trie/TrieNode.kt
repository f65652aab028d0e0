package collections.trie

/**
 * A node of the trie: entries (key, value) in the buffer's first slots, child nodes after them.
 */
class TrieNode<K, V>(val buffer: Array<Any?>) {
    companion object {
        val EMPTY = TrieNode<Nothing, Nothing>(emptyArray())
    }
}

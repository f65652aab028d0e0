/*
 * Keeps a cursor into one trie node's buffer: slots before limit are stepped two at a time as
 * entries, slots from limit to the end one at a time as child nodes. Callers load a buffer with
 * reset or setState, then move with skipEntry or advance; hasNext only reports remaining entries.
 */
package collections.trie

import collections.internal.assertCondition

internal abstract class TrieNodeBaseIterator : Iterator<Any?> {
    var limit = 0
    var index = 0
    var buffer: Array<Any?> = TrieNode.EMPTY.buffer

    fun currentValue(): Any? {
        assertCondition(hasEntryAtIndex())
        return buffer[index]
    }

    fun currentNode(): TrieNode<*, *> {
        assertCondition(hasNodeAtIndex())
        return buffer[index] as TrieNode<*, *>
    }

    fun hasEntryAtIndex() = index < limit

    fun hasNodeAtIndex(): Boolean {
        // Nodes sit after all entries, so asking for a node is only valid once the cursor has
        // passed limit.
        assertCondition(index >= limit)
        return index < buffer.size
    }

    fun skipEntry() {
        assertCondition(hasEntryAtIndex())
        index += 2
    }

    override fun hasNext() = hasEntryAtIndex()

    fun advance() {
        assertCondition(hasNodeAtIndex())
        index += 1
    }

    fun reset(buffer: Array<Any?>, limit: Int) {
        setState(buffer, limit, 0)
    }

    fun setState(buffer: Array<Any?>, limit: Int, index: Int) {
        this.buffer = buffer
        this.limit = limit
        this.index = index
    }
}

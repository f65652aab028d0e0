/*
 * Builds trie node buffers by copying: each helper returns a new array with a key-value pair, or a
 * single slot, added, dropped or swapped for a child node, and leaves the input array unchanged.
 * The helpers without Copy in their names delegate to the ones with it.
 */
package collections.trie

/**
 * A node of the trie: entries (key, value) in the buffer's first slots, child nodes after them.
 */
class TrieNode<K, V>(val buffer: Array<Any?>) {
    companion object {
        /**
         * Shared node with an empty buffer, so it has no entries and no children.
         */
        val EMPTY = TrieNode<Nothing, Nothing>(emptyArray())
    }
}

fun insertEntry(
    buffer: Array<Any?>,
    index: Int,
    key: Any?,
    value: Any?,
): Array<Any?> = insertEntryCopy(buffer, index, key, value)

fun removeEntry(buffer: Array<Any?>, index: Int): Array<Any?> = removeEntryCopy(buffer, index)

fun removeValue(buffer: Array<Any?>, index: Int): Array<Any?> = removeValueCopy(buffer, index)

fun replaceEntryWithNode(
    buffer: Array<Any?>,
    entryOffset: Int,
    nodeOffset: Int,
    node: TrieNode<*, *>,
): Array<Any?> = replaceEntryWithNodeCopy(buffer, entryOffset, nodeOffset, node)

fun insertEntryAtIndex(
    buffer: Array<Any?>,
    entryOffset: Int,
    nodeOffset: Int,
    key: Any?,
    value: Any?,
): Array<Any?> = insertEntryAtIndexCopy(buffer, entryOffset, nodeOffset, key, value)

/**
 * Takes five bits of the hash starting at shift, giving 0..31; hash 677 with shift 5 gives 677 shr
 * 5 = 21, and 21 and 31 = 21.
 */
fun indexSegment(hash: Int, shift: Int): Int = (hash shr shift) and 0x01f

fun insertEntryCopy(
    buffer: Array<Any?>,
    index: Int,
    key: Any?,
    value: Any?,
): Array<Any?> {
    val newBuffer = arrayOfNulls<Any?>(buffer.size + 2)
    buffer.copyInto(newBuffer, 0, 0, index)
    buffer.copyInto(newBuffer, index + 2, index, buffer.size)
    newBuffer[index] = key
    newBuffer[index + 1] = value
    return newBuffer
}

fun removeEntryCopy(buffer: Array<Any?>, index: Int): Array<Any?> {
    val newBuffer = arrayOfNulls<Any?>(buffer.size - 2)
    buffer.copyInto(newBuffer, 0, 0, index)
    buffer.copyInto(newBuffer, index, index + 2, buffer.size)
    return newBuffer
}

fun removeValueCopy(buffer: Array<Any?>, index: Int): Array<Any?> {
    val newBuffer = arrayOfNulls<Any?>(buffer.size - 1)
    buffer.copyInto(newBuffer, 0, 0, index)
    buffer.copyInto(newBuffer, index, index + 1, buffer.size)
    return newBuffer
}

/**
 * Drops the pair at entryOffset, moves the slots before nodeOffset left by two and puts node at
 * nodeOffset - 2, so entryOffset must be below nodeOffset; [k0,v0,k1,v1,n0] with offsets 0 and 4
 * gives [k1,v1,node,n0].
 */
fun replaceEntryWithNodeCopy(
    buffer: Array<Any?>,
    entryOffset: Int,
    nodeOffset: Int,
    node: TrieNode<*, *>,
): Array<Any?> {
    val newBuffer = arrayOfNulls<Any?>(buffer.size - 1)
    buffer.copyInto(newBuffer, 0, 0, entryOffset)
    buffer.copyInto(newBuffer, entryOffset, entryOffset + 2, nodeOffset)
    newBuffer[nodeOffset - 2] = node
    buffer.copyInto(newBuffer, nodeOffset - 1, nodeOffset, buffer.size)
    return newBuffer
}

/**
 * Drops the slot at entryOffset and puts key and value at nodeOffset, moving the slots between
 * them right by two, so nodeOffset must not exceed entryOffset; [k0,v0,n0,n1] with entryOffset 3
 * and nodeOffset 2 gives [k0,v0,k,v,n0].
 */
fun insertEntryAtIndexCopy(
    buffer: Array<Any?>,
    entryOffset: Int,
    nodeOffset: Int,
    key: Any?,
    value: Any?,
): Array<Any?> {
    val newBuffer = buffer.copyOf(buffer.size + 1)
    newBuffer.copyInto(newBuffer, entryOffset + 2, entryOffset + 1, buffer.size)
    newBuffer.copyInto(newBuffer, nodeOffset + 2, nodeOffset, entryOffset)
    newBuffer[nodeOffset] = key
    newBuffer[nodeOffset + 1] = value
    return newBuffer
}

/*
 * Tests the trie buffer helpers on small arrays and the stepping of the base iterator. The
 * iterator test uses an anonymous subclass whose next returns currentValue and then calls
 * skipEntry. Over the first four slots this yields k0 and k1, after which the slot holds a node,
 * not an entry.
 */
package collections.trie

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TrieNodeTest {
    private val node = TrieNode<String, Int>(arrayOf("x", 9))
    private val child = TrieNode<String, Int>(arrayOf("y", 8))

    @Test
    fun bufferFunctionsMoveEntriesAndNodes() {
        assertArrayEquals(arrayOf("k0", 0, "k1", 1), insertEntry(arrayOf("k1", 1), 0, "k0", 0))
        assertArrayEquals(arrayOf("k0", 0), removeEntry(arrayOf("k0", 0, "k1", 1), 2))
        assertArrayEquals(arrayOf("a", "c"), removeValue(arrayOf("a", "b", "c"), 1))
        // Removing the pair at 0 pulls the node slot to 4 - 2 = 2, so node lands there and child
        // follows, and the size drops from 5 to 4.
        assertArrayEquals(arrayOf("k1", 1, node, child), replaceEntryWithNode(arrayOf("k0", 0, "k1", 1, child), 0, 4, node))
        // Slot 2 (node) is dropped, child moves from 3 to 4, k0 and 0 shift two right, and k and 5
        // fill offsets 0 and 1.
        assertArrayEquals(arrayOf("k", 5, "k0", 0, child), insertEntryAtIndex(arrayOf("k0", 0, node, child), 2, 0, "k", 5))
        // 100 is binary 1100100, and shifting right by 5 leaves 11, which is 3 after masking with
        // 31.
        assertEquals(3, indexSegment(100, 5))
        assertEquals(0, TrieNode.EMPTY.buffer.size)
    }

    @Test
    fun iteratorStepsEntriesByTwoAndNodesByOne() {
        // next returns the value at the cursor before skipping the entry, so the first asserts see
        // the entries in buffer order.
        val iterator = object : TrieNodeBaseIterator() {
            override fun next(): Any? = currentValue().also { skipEntry() }
        }
        iterator.reset(arrayOf("k0", 0, "k1", 1, node), 4)
        assertEquals(listOf<Any?>("k0", "k1"), iterator.asSequence().toList())
        // Once the entries are used up, asking for a value fails an assertion, while currentNode
        // returns the node.
        assertThrows(AssertionError::class.java) { iterator.currentValue() }
        assertSame(node, iterator.currentNode())
        iterator.advance()
        assertFalse(iterator.hasNodeAtIndex())

        iterator.setState(arrayOf("k0", 0, node), 2, 0)
        assertTrue(iterator.hasNext())
        assertThrows(AssertionError::class.java) { iterator.currentNode() }
    }
}

// Stand-in for the app runtime's UTSArray (served by no registry): a JavaScript-style array on ArrayList.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	val length: Int
		get() = size

	fun push(vararg items: E): Int {
		addAll(items)
		return size
	}

	fun splice(start: Int, deleteCount: Int): UTSArray<E> {
		val removed = UTSArray<E>()
		repeat(minOf(deleteCount, size - start)) { removed.add(removeAt(start)) }
		return removed
	}
}

// A for-of loop over an array walks a copy of its elements, so listeners may change meanwhile.
fun <E> resolveUTSKeyIterator(array: UTSArray<E>): Iterable<E> = array.toList()

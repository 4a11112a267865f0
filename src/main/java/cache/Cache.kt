package cache

/** Keeps the last [capacity] items added, oldest first. */
class Cache<T>(private val capacity: Int = 100) {
    private val items = ArrayDeque<T>()

    @Synchronized
    fun add(item: T) {
        items.addLast(item)
        while (items.size > capacity) {
            items.removeFirst()
        }
    }

    @Synchronized
    fun items(): List<T> = items.toList()
}

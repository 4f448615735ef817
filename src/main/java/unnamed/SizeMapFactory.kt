/*
 * Returns a new empty HashMap on each call; used as a lazy initializer.
 */
package unnamed

class SizeMapFactory : () -> HashMap<String, Long> {
    override fun invoke(): HashMap<String, Long> {
        return HashMap()
    }
}

/*
 * Mutable holder for a single int count, which starts at zero.
 */
package unnamed;

public class CountHolder {
    public int count;
}

/*
 * Mutable holder for a single label string.
 */
package unnamed;

public class LabelModel {
    public String label;
}

/*
 * Empty generic interface, typed by element, that DataLoader takes as its callback. It declares no
 * methods.
 */
package unnamed;

public interface LoadCallback2<T> {
}

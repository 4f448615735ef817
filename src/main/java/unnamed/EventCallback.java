/*
 * A marker interface with no methods of its own, typed as a java.util.EventListener.
 */
package unnamed;

import java.util.EventListener;

public interface EventCallback extends EventListener {
}

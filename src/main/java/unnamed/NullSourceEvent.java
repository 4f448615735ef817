package unnamed;

import java.util.EventObject;

/**
 * Only subclasses can create instances, since the sole constructor is protected.
 */
public class NullSourceEvent extends EventObject {

    // EventObject rejects a null source, so this constructor throws IllegalArgumentException.
    protected NullSourceEvent() {
        super(null);
    }
}

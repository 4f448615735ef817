/*
 * Map.Entry whose key and value can both be replaced, so one instance can be reused for successive
 * pairs through set.
 */
package filemanger.manager.iostudio.manager.bean;

import androidx.annotation.NonNull;

import java.util.Map;

public class MutableEntry<K,V> implements Map.Entry<K, V> {
    private K key;
    private V value;

    public void set(K key,V value){
        this.key=key;
        this.value=value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V object) {
        V old=value;
        value=object;
        return old;
    }

    @NonNull
    @Override
    public String toString() {
        // Renders as [key:value], e.g. [a:1].
        return "["+key+":"+value+"]";
    }
}

package bg.renlalio.android.namedays.adapters;

/**
 * A holiday list item: the key and the value it is paired with.
 */
public class Pair<K, V> {
	public K key;
	public V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}
}

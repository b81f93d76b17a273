// Stand-in for the collection library's array map, shrunk to the name n.b_2 (a k_2).
package n;

public class b_2<K, V> extends k_2<K, V> {
}

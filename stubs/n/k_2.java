// Stand-in for the collection library's simple array map, shrunk to the name n.k_2: a plain
// java.util.HashMap, so it serializes as a JSON object.
package n;

import java.util.HashMap;

public class k_2<K, V> extends HashMap<K, V> {
}

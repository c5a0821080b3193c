// Stand-in for the host's map keyed by int.
package org.jkiss.utils;

import java.util.LinkedHashMap;

public class IntKeyMap<V> extends LinkedHashMap<Integer, V> {
}

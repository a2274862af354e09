package valvadex.util;

import java.util.HashSet;
import java.util.Set;

// Agent stand-in: a set of ints.
public class IntSet {

    private final Set<Integer> set = new HashSet<Integer>();

    public void put(int value) {
        set.add(value);
    }

    public boolean contains(int value) {
        return set.contains(value);
    }
}

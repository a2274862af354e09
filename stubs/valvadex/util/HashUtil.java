package valvadex.util;

// Agent stand-in: the int hash of a name, 0 for null.
public class HashUtil {

    public static int hash(String s) {
        return s == null ? 0 : s.hashCode();
    }
}

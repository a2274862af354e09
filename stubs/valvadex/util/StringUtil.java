package valvadex.util;

import java.util.StringTokenizer;

// Agent stand-in: string helpers.
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String[] tokenizer(String s, String delims) {
        if(s == null) return null;
        StringTokenizer tokens = new StringTokenizer(s, delims);
        String[] out = new String[tokens.countTokens()];
        for(int i = 0; i < out.length; i++)
            out[i] = tokens.nextToken();
        return out;
    }

    public static String[] divKeyValueTrim(String s, String delim) {
        int i = s.indexOf(delim);
        if(i < 0) return new String[] { s.trim() };
        return new String[] { s.substring(0, i).trim(), s.substring(i + delim.length()).trim() };
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}

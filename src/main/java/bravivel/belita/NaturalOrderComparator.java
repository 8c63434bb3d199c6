package bravivel.belita;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, comparing runs of digits by their value and everything else character by
 * character, so promocoes2 comes before promocoes10.
 */
public class NaturalOrderComparator implements Comparator<File> {

    @Override
    public int compare(File file1, File file2) {
        String a = file1.getName();
        String b = file2.getName();
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
                int endA = digitsEnd(a, i);
                int endB = digitsEnd(b, j);
                // Leading zeros aside, a longer run of digits is the larger number.
                String numberA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
                String numberB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
                int result = numberA.length() != numberB.length()
                        ? numberA.length() - numberB.length() : numberA.compareTo(numberB);
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                if (a.charAt(i) != b.charAt(j)) {
                    return a.charAt(i) - b.charAt(j);
                }
                i++;
                j++;
            }
        }
        return (a.length() - i) - (b.length() - j);
    }

    private static int digitsEnd(String s, int start) {
        while (start < s.length() && Character.isDigit(s.charAt(start))) {
            start++;
        }
        return start;
    }
}

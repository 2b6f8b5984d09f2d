/*
 * Parses and formats dates with one fixed pattern. Calls can run on many threads at once, because
 * each thread gets its own SimpleDateFormat from a ThreadLocal, and SimpleDateFormat is not
 * synchronized.
 */
package com.esri.arcgis.discovery.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConcurrentDateFormat {

    /**
     * Unmasked once, at class initialization.
     */
    private final static String pattern = decode("\056\130\161\176\167\032\154\045\143\076\160\165\057\117\022\155\114\145\075\051\044\015\133\124\011");

    /**
     * initialValue runs on each thread's first get, so a thread's instance is built lazily and
     * reused after that.
     */
    private ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                return new SimpleDateFormat(pattern);
            }
    };

    /**
     * Unmasks a string constant that is stored XOR-masked with a repeating five-value key.
     */
    private static String decode(String masked) {
        // Same XOR scheme as in CloudEndpointLocator but with other key values, so text masked for
        // one class does not unmask in the other.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public Date parseToDate(String dateString) throws ParseException {
        return dateFormat.get().parse(dateString);
    }
    
    public long parseToMillis(String dateString) throws ParseException {
        return parseToDate(dateString).getTime();
    }

    public String format(Date date)  {
        return dateFormat.get().format(date);
    }
    
    public String format(long time)  {
        // DateFormat.format(Object) takes a Number as epoch milliseconds, so the long is boxed and
        // formatted like the equivalent Date.
        return dateFormat.get().format(time);
    }
}

// Stand-in for the host platform's data engine: the Timestamp (date/time) column type.
package kd.bos.algo.datatype;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof String) {
            // "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"
            String s = ((String) value).trim();
            SimpleDateFormat f = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new IllegalArgumentException("Cannot convert '" + value + "' to Timestamp");
    }
}

/*
 * Builds a crash report as text: key=value pairs build up in one string through chained
 * appendKey/appendValue calls, and format adds the error time and message as the last two lines.
 */
package cn.m4399.ad.support.exception;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ExceptionFormatter {
    private String mFormatted = "";

    public ExceptionFormatter appendKey(String key) {
        // Each key starts a new line, so appendKey("brand").appendValue("X") adds "\nbrand=X"; a
        // value appended with no key before it joins the previous line.
        mFormatted += "\n" + key + "=";
        return this;
    }

    public ExceptionFormatter appendValue(String value) {
        mFormatted += value;
        return this;
    }

    public String format(String msg, long time) {
        final String formatOfDate = "yyyy-MM-dd HH:mm:ss";
        String readable = new SimpleDateFormat(formatOfDate, Locale.US).format(new Date(time));
        return mFormatted + "\nerror_time=" + readable + "\nerror_msg=" + msg;
    }

    @Override
    public String toString() {
        return "ExceptionFormatter{" +
                "mFormatted='" + mFormatted + '\'' +
                '}';
    }
}

/*
 * Formats a download's progress as two human-readable byte sizes joined by a slash.
 */
package kmobile.library.utils;

import com.liulishuo.okdownload.core.Util;

public class ConvertValueUtil {
    /** For example "50 B/200 B". */
    public static String getProgressDisplayLine(long progress, long size) {
        return Util.humanReadableBytes(progress, true) + "/" + Util.humanReadableBytes(size, true);
    }
}

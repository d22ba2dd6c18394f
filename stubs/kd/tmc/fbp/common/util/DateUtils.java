/*
 * Stand-in for the treasury base module: date utilities.
 */
package kd.tmc.fbp.common.util;

import java.util.Date;

public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }
}

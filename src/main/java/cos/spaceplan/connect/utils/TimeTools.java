package cos.spaceplan.connect.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTools {

    /**
     * The current time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

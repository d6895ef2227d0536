package com.renrerex.pb.util;

import java.util.logging.Logger;

/**
 * The loggers of the presentation builder, one per area.
 */
public class LoggingDomain {

    public static final Logger PLAYBACK = Logger.getLogger("com.renrerex.pb.playback");
    public static final Logger UTIL = Logger.getLogger("com.renrerex.pb.util");
    public static final Logger CONN = Logger.getLogger("com.renrerex.pb.conn");
}

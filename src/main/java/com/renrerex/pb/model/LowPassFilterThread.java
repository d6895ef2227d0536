/*
 * Runs a low-pass filter on its own thread; nothing from the filter is read back here.
 */
package com.renrerex.pb.model;

import com.renrerex.pb.media.LowPassFilter;

class LowPassFilterThread
    extends java.lang.Thread
{
    final LowPassFilter filter;
    LowPassFilterThread(LowPassFilter filter)
    {
        this.filter = filter;
    }

    public void run()
    {
        filter.run();
    }
}

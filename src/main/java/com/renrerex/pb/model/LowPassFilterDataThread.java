/*
 * Runs a low-pass filter on its own thread, then stores the filter's output bytes on the audio
 * item; the item's filterRunning flag is cleared even if filtering throws.
 */
package com.renrerex.pb.model;

import com.renrerex.pb.media.LowPassFilter;

class LowPassFilterDataThread
    extends java.lang.Thread
{
    final LowPassFilter filter;
    final AudioItem item;
    LowPassFilterDataThread(final AudioItem item, final LowPassFilter filter)
    {
        this.item = item;
        this.filter = filter;
    }

    public void run()
    {
        try
        {
            filter.run();
            item.setData(filter._vladsBytes);
        } finally
        {
            item.filterRunning = false;
        }
    }
}

package com.renrerex.pb.model;

import com.renrerex.pb.media.LowPassFilterTest;

class LowPassFilterDataThread
    extends java.lang.Thread
{
    final LowPassFilterTest filter;
    final AudioItem item;
    LowPassFilterDataThread(final AudioItem item, final LowPassFilterTest filter)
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

package com.renrerex.pb.model;

import com.renrerex.pb.media.LowPassFilterTest;

class LowPassFilterThread
    extends java.lang.Thread
{
    final LowPassFilterTest filter;
    LowPassFilterThread(LowPassFilterTest filter)
    {
        this.filter = filter;
    }

    public void run()
    {
        filter.run();
    }
}

package com.renrerex.pb.model;

class VideoItemExpiryTask
    implements Runnable
{
    final VideoItem item;
    final long scheduledVersion;

    VideoItemExpiryTask(VideoItem item,
                        long scheduledVersion)
    {
        this.item = item;
        this.scheduledVersion = scheduledVersion;
    }

    @Override
    public void run()
    {
        // Only act if the item has not changed since this task was scheduled
        if (scheduledVersion == item.expiryVersion)
        {
            item.expire();
        }
    }
}

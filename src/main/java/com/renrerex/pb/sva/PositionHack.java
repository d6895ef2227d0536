package com.renrerex.pb.sva;

import com.renrerex.drawfx.command.Command;

/*

  Workaround for the position reported by vlc.

  (1) While playing, getPosition() extrapolates the position if vlc
  reports the same time as before and the last time change is less
  than 1s old: Return (now() - lastTimeChange) * rate + lastTime

  (2) pause() remembers _pausedAt, which is returned while paused and
  used as last time when playing again.  A boolean keeps track of
  whether the player is playing.
*/
class PositionHack
{
  boolean _playing;
  private long _hackLastTimeChange;
  private long _hackLastTime;
  private long _pausedAt;
  final NativeSvaPlayer owner;
  PositionHack(NativeSvaPlayer owner_)
  {
    owner = owner_;
  }

  final long getPosition(long t)
  {
    // _pausedAt of 0 means unset, so a pause at exactly 0 falls through and returns t.
    if (owner.isPaused() && _pausedAt > 0)
      {
        return _pausedAt;
      }
    long now = System.currentTimeMillis();
    // Once 1s has passed without a new t, timeChanged(t) sees the same time and changes nothing,
    // so t is returned unchanged until vlc reports a new time.
    if (t != _hackLastTime || !_playing ||  // any time change resets timeChanged
        _hackLastTimeChange <= now - 1000)
      {
        if (_playing)
          timeChanged(t);
        return t;
      }
    // Example: base 5000ms, last change 400ms ago, rate 1.5 gives 5000 + 600 = 5600.
    return (long) (_hackLastTime + owner._rate * (now - _hackLastTimeChange));
  }
  /**
   * Record the position after seeking, as paused position or as new
   * base for the extrapolation while playing.
   */
  final void seekingWasDone(long t)
  {
    Command[] grab = NativeSvaPlayer.b();
    if (owner.isPaused())
      {
        _pausedAt = t;
        if (grab != null)
          return;
      }
    // timeChanged(t) would keep _pausedAt:
    if (_playing)
      {
        // Set directly because timeChanged ignores a t equal to the old base, and a seek must
        // restart the clock anyway.
        _hackLastTime  = t;
        _hackLastTimeChange = System.currentTimeMillis();
      }
  }

  final void pauseWasDone()
  {
    _pausedAt = (long) owner.getCurrentTime(false).toMillis();
    // Stops getPosition from moving the extrapolation base while paused.
    _playing = false;
  }
  final void playWasDone()
  {
    if (!_playing)
      {
        _playing = true;
        // Resumes extrapolation from the paused position with a fresh clock. Zeroing _pausedAt
        // keeps it from being returned again.
        if (_pausedAt != 0)
          {
            _hackLastTime = _pausedAt;
            _hackLastTimeChange = System.currentTimeMillis();
            _pausedAt = 0;
          }
      }
  }
  final void rateWasChanged()
  {
    // Forces the next reported time to differ, so the base is reset rather than the old base
    // extrapolated at the new rate.
    _hackLastTime = 0;
  }

  public void timeChanged(long t)
  {
    if (t == _hackLastTime)
      return;
    if (_playing)
      {
        _hackLastTime  = t;
        _hackLastTimeChange = System.currentTimeMillis();
      }
  }
}

package com.renrerex.pb.sva;

/**
 * A callback taking one argument; as a Runnable (for Util.callmeOnce) it is called with null.
 */
interface ArgumentCallback extends Runnable
{
  void call(Object arg);

  @Override
  default void run()
  {
    call(null);
  }
}

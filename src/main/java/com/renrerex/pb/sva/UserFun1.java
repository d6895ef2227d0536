package com.renrerex.pb.sva;

/**
 * A callback taking one argument; as a Runnable (for Util.callmeOnce) it is called with null.
 */
interface UserFun1 extends Runnable
{
  void fun(Object arg);

  @Override
  default void run()
  {
    fun(null);
  }
}

/*
 * Unchecked wrapper that lets I/O failures escape from methods that cannot declare IOException,
 * such as block reads and writes called from collection add and iterator next.
 */
package com.zendeno.core.util.io;

public class IOWrapperException extends RuntimeException
{
    public IOWrapperException(Throwable t)
    {
        super(t);
    }
}

/*
 * ResponseWithItems built from a list of heap items or from an error, both passed to the base.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.HeapItem;

import java.util.List;

public class ResultException extends ResponseWithItems
{
    public ResultException(List<HeapItem> heapItems)
    {
        super(heapItems);
    }

    public ResultException(Throwable e)
    {
        super(e);
    }
}

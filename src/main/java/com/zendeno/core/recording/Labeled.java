package com.zendeno.core.recording;

/**
 * Something that can be identified by a string key.
 */
public interface Labeled
{
    /**
     * Keys are the strings looked up by the fromKey methods.
     */
    String getKey();
}

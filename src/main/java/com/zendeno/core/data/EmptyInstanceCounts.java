package com.zendeno.core.data;

/**
 * Concrete instance count data without any additional behaviour.
 */
public class EmptyInstanceCounts extends AbstractInstanceCounts {

}

/*
 * Runtime-retained description of one method: name, owner, numeric flags and access, and its
 * parameter and return value types.
 */
package com.zendeno.agent.probe.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One intercepted method bound by annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InterceptSpec {

    String name() default "";

    String owner() default "";

    int flags() default 0;

    int access() default 0;

    InterceptValueType parameterType() default InterceptValueType.OBJECT;

    InterceptValueType returnType() default InterceptValueType.OBJECT;
}

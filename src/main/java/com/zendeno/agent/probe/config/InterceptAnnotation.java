/*
 * A runtime-retained annotation on a probe class that lists InterceptSpec entries.
 */
package com.zendeno.agent.probe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds intercepted methods to a probe class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InterceptAnnotation {

    /**
     * Defaults to no specs; the other two members default to an all-default spec.
     */
    InterceptSpec[] value() default {};

    InterceptSpec registration() default @InterceptSpec;

    InterceptSpec spec() default @InterceptSpec;
}

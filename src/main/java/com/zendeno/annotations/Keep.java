package com.zendeno.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that native code finds and calls by name, so its name and members must be kept.
 */
@Target(ElementType.TYPE)
public @interface Keep {
}

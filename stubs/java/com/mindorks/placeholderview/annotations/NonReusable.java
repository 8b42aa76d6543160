/*
 * Stand-in for the PlaceHolderView library, which cannot be had here: written from the app's
 * calls only. Marks a card whose view is never recycled (every card here gets its own view).
 */
package com.mindorks.placeholderview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NonReusable {}

/*
 * Stand-in for the PlaceHolderView library, which cannot be had here: written from the app's
 * calls only. Called when a dragged card is let go short of a threshold and goes back.
 */
package com.mindorks.placeholderview.annotations.swipe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwipeCancelState {}

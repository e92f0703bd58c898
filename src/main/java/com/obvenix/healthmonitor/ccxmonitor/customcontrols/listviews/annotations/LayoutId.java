/*
 * Tags a class with an integer layout id, retained at runtime for ClassAnnotationParser to read
 * reflectively.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LayoutId {

	int value();

}

/*
 * Tags a field with an integer view id, retained at runtime so FieldAnnotationParser can fill that
 * field.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewId {

	int value();

}

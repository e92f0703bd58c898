/*
 * Reads the @LayoutId value from a class, returning null when the class itself carries no such
 * annotation.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations;

import java.lang.annotation.Annotation;

public class ClassAnnotationParser {

	public static Integer getLayoutId(Class<?> clazz) {
		Annotation annot = clazz.getAnnotation(LayoutId.class);
		if (annot instanceof LayoutId) {
			return ((LayoutId) annot).value();
		}
		return null;
	}

}

/*
 * Fills an object's @ViewId fields by looking each id up in a View or an Activity. Both public
 * overloads wrap their source in a ViewFinder and pass it to one private loop, so the field logic
 * is shared.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

public class FieldAnnotationParser {

	private interface ViewFinder {
		public View findViewById(int id);
	}

	public static void setViewFields(Object object, final View view) {
		setViewFields(object, new ViewFinder() {
			@Override
			public View findViewById(int id) {
				return view.findViewById(id);
			}
		});
	}

	public static void setViewFields(Object object, final Activity activity) {
		setViewFields(object, new ViewFinder() {
			@Override
			public View findViewById(int id) {
				return activity.findViewById(id);
			}
		});
	}

	private static void setViewFields(Object object, ViewFinder finder) {

		// getDeclaredFields sees only fields declared by the object's own runtime class, so
		// @ViewId fields inherited from a superclass are not filled.
		Field[] fields = object.getClass().getDeclaredFields();
		int fieldCount = fields.length;

		for (int i = 0; i < fieldCount; ++i) {
			Field strField = fields[i];
			if (strField.isAnnotationPresent(ViewId.class)) {
				strField.setAccessible(true);
				ViewId annot = strField.getAnnotation(ViewId.class);

				try {
					// The found view is cast to the field's type, and a mismatch throws
					// ClassCastException, which is not caught here. An id that finds nothing sets
					// the field to null.
					strField.set(object, strField.getType().cast(finder.findViewById(annot.value())));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

	}

}

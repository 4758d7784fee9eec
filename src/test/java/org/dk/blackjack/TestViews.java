/*
 * Walks a view tree depth first, testing each view before its children, and returns the first view
 * of the given type or null; used by both test classes.
 */
package org.dk.blackjack;

import android.view.View;
import android.view.ViewGroup;

/** The view walk that the tests share. */
final class TestViews {
	/** The first view of the type in the tree, depth first, or null. */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}
}

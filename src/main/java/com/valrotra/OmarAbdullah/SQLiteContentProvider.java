/*
 * Abstract content provider base with a per-thread Boolean batch flag.
 */
package com.valrotra.OmarAbdullah;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();
}

/*
 * Lets a model turn itself into a row for a provider insert or update.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.ContentValues;

/**
 * A model that can be written into a content provider.
 */
public interface IToContentValues {

	ContentValues toContentValues();
}

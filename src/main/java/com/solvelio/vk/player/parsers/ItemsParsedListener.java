/*
 * Callback that receives each parsed row together with the provider uri the row is meant for.
 */
package com.solvelio.vk.player.parsers;

import android.content.ContentValues;
import android.net.Uri;

public interface ItemsParsedListener {
	void itemParsed(ContentValues item, Uri toUri);
}

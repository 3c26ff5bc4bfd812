/*
 * Registers a recent-search suggestions provider under a fixed authority; DATABASE_MODE_QUERIES
 * records the search query text only.
 */
package com.quararex.inote.lenovo.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
	private final static String   AUTHORITY = "com.quararex.inote.SuggestionProvider";
	private final static int      MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider()
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}

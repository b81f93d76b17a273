package db.cursor;

/**
 * What a SuggestionFilter works for: the adapter whose suggestions it queries and whose cursor it
 * swaps (a SearchSuggestionsAdapter, which the filter casts to).
 */
public interface CursorSource {
}

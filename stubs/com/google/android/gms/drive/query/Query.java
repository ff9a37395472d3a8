/* Stand-in for the Google Drive Android API's Query: see Drive. */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final List<String[]> filters;
    public final SortOrder sortOrder;

    Query(List<String[]> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    /** Whether the item has every field value the filters ask for. */
    public boolean matches(Metadata item) {
        for (String[] f : filters) {
            // Exact match, checked on the device rather than by Drive; any field but the title
            // counts as the MIME type.
            String value = f[0].equals(SearchableField.TITLE) ? item.getTitle() : item.getMimeType();
            if (!f[1].equals(value)) return false;
        }
        return true;
    }

    public static class Builder {
        private final List<String[]> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(String[] filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}

/* Stand-in for the Google Drive Android API's Query: see Drive. */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final List<String> filters;
    final SortOrder sortOrder;

    Query(List<String> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    public static class Builder {
        private final List<String> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(String filter) {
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

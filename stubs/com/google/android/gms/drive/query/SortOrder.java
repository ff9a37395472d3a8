/* Stand-in for the Google Drive Android API's SortOrder: see Drive. */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class SortOrder {
    final List<String> fields;

    SortOrder(List<String> fields) {
        this.fields = fields;
    }

    public static class Builder {
        private final List<String> fields = new ArrayList<>();

        public Builder addSortAscending(String field) {
            fields.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(fields);
        }
    }
}

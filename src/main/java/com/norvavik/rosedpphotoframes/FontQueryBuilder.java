package com.norvavik.rosedpphotoframes;

/**
 * Builds the query string of a downloadable-font request, e.g. "name=Lobster" for the family
 * "Lobster".
 */
public class FontQueryBuilder {
    private final String familyName;

    public FontQueryBuilder(String familyName) {
        this.familyName = familyName;
    }

    public String build() {
        // The family is appended as is, not escaped: a null family gives "name=null".
        return "name=" + familyName;
    }
}

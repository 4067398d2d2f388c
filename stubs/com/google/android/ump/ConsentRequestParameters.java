// Stand-in for Google User Messaging Platform (UMP, not served here): offline; the consent status
// is kept in the app's default preferences and asked with a plain two-button form.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

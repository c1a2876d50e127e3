// Stand-in for Google Play services' Api, which can't be had here: a named token for one
// service (e.g. LocationServices.API) that is added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** Options an API takes when it is added to a client. */
    public interface ApiOptions {
        /** For APIs that take no options. */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}

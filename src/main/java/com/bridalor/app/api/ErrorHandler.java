/*
 * Turns a Volley error into a short user message shown as a Toast or Snackbar. Each method takes
 * the error text either from the raw body on error.networkResponse or from getMessage(), which
 * after GsonRequest.parseNetworkError holds the body while networkResponse is null. The text is
 * parsed with Gson into a JsonObject, and its "message" field is shown ("error_description" is
 * tried first in the description variant). The raw message or "something went wrong" are the
 * fallbacks. The static methods keep no state.
 */
package com.bridalor.app.api;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class ErrorHandler {

    public static void showErrorToast(VolleyError error, Context context) {

        // Without a body the message is shown as is, with no JSON parsing and no fallback text.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String json = new String(error.networkResponse.data);
            JsonObject errorModel = null;
            try {
                // An empty body parses to null, and malformed JSON throws and is logged; both
                // leave errorModel null, so getMessage() is tried next.
                errorModel = new Gson().fromJson(json, JsonObject.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (errorModel != null) {
                // A body of {"message":"Seat taken"} shows "Seat taken"; a missing or empty field
                // gets the generic text.
                String errorDescription = errorModel.has("message") ? errorModel.get("message").getAsString() : null;

                if (errorDescription != null && !errorDescription.isEmpty())
                    Toast.makeText(context, errorDescription, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, "something went wrong", Toast.LENGTH_SHORT).show();

            } else if (error.getMessage() != null && !error.getMessage().isEmpty())
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();

            else
                Toast.makeText(context, "something went wrong", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public static void showErrorSnackbar(VolleyError error, CoordinatorLayout layout) {

        // Each branch only builds the Snackbar; the single show() at the end displays whichever
        // one was made.
        Snackbar snackbar = null;
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String json = new String(error.networkResponse.data);
            JsonObject errorModel = null;
            try {
                errorModel = new Gson().fromJson(json, JsonObject.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (errorModel != null) {
                String errorDescription = errorModel.has("message") ? errorModel.get("message").getAsString() : null;

                // A missing or empty message field leaves snackbar null, so nothing is shown.
                if (errorDescription != null && !errorDescription.isEmpty())
                    snackbar = Snackbar.make(layout, errorDescription, Snackbar.LENGTH_SHORT);

            } else if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                snackbar = Snackbar.make(layout, error.getMessage(), Snackbar.LENGTH_SHORT);
            } else
                snackbar = Snackbar.make(layout, "something went wrong", Snackbar.LENGTH_SHORT);
        } else {


            // Errors rewritten by GsonRequest land here because their body is the message. Text
            // that Gson rejects with JsonSyntaxException shows no Snackbar, while a parsed object
            // lacking "message" shows the generic text.
            if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                JsonObject errorModel = null;
                try {
                    errorModel = new Gson().fromJson(error.getMessage(), JsonObject.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if (errorModel != null) {
                    snackbar = Snackbar.make(layout, errorModel.has("message") ? errorModel.get("message").getAsString() : "something went wrong", Snackbar.LENGTH_SHORT);
                }
            } else
                snackbar = Snackbar.make(layout, "something went wrong", Snackbar.LENGTH_SHORT);

        }
        if (snackbar != null)
            snackbar.show();
    }



    /**
     * Parses getMessage() directly, so it suits errors rewritten by GsonRequest.parseNetworkError.
     * "error_description" wins over "message", and an object with neither shows nothing. A null
     * parse result or a caught JsonSyntaxException toasts the raw message instead.
     */
    public static void showErrorDescriptionToast(VolleyError error, Context context) {

        JsonObject errorModel = null;
        try {
            errorModel = new Gson().fromJson(error.getMessage(), JsonObject.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (errorModel != null) {

            JsonElement errorDescriptionField = errorModel.get("error_description");
            if (errorDescriptionField == null) { // fall back to the "message" field
                errorDescriptionField = errorModel.get("message");
            }

            if (errorDescriptionField != null) {
                String errorDescription = errorDescriptionField.getAsString();

                if (errorDescription != null && !errorDescription.isEmpty())
                    Toast.makeText(context, errorDescription, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, "something went wrong", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}

/*
 * Sends the app's user actions to Firebase Analytics as named events, each with a small set of
 * parameters. Every method builds a new Bundle of string or long values and logs it under a fixed
 * event name, using the FirebaseAnalytics object the caller passes in. The helper keeps no
 * analytics state of its own, only the shared instance returned by getInstance. Some event names
 * are reused by more than one method: "select_content", "login" and "edit_profile". In those cases
 * a parameter such as content_type, item_name or action tells the entries apart.
 */
package com.bridalor.app.FirebaseServices;

import android.location.Location;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Singleton helper that logs the app's events to Firebase Analytics.
 */

public class BridalorAnalyticsEvents {

    /**
     * Stays null until the first getInstance call, then holds the one object that every later call
     * returns.
     */
    private static BridalorAnalyticsEvents instance = null;

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private BridalorAnalyticsEvents() {
    }

    /**
     * No FirebaseAnalytics object is stored here, so callers must pass one to every log method.
     */
    public static BridalorAnalyticsEvents getInstance() {
        if(instance == null) {
            instance = new BridalorAnalyticsEvents();
        }
        return instance;
    }

    /**
     * The journey's duration in seconds goes under "value" as a long. The route id goes under
     * "item_id" and the route name under "item_name".
     */
    public void logCompleteJourney(FirebaseAnalytics mFirebaseAnalytics, long duration, String routeId, String routeName) {

        Bundle params = new Bundle();
        params.putLong("value", duration);
        params.putString("item_id", routeId);
        params.putString("item_name", routeName);
        // Unlike the other bus route events, this bundle carries no item_category, so it will not
        // show up when events are grouped by the "PublicBus" category.
        mFirebaseAnalytics.logEvent("complete_journey", params);
    }

    public void logViewItemList(FirebaseAnalytics mFirebaseAnalytics, Location mLastLocation) {

        Bundle params = new Bundle();
        // The %s placeholders format each double through its string form, so a fix at 51.5, -0.12
        // gives "lat 51.5 lng -0.12". A null mLastLocation throws a NullPointerException before
        // anything is logged.
        params.putString("location", String.format("lat %s lng %s", mLastLocation.getLatitude(), mLastLocation.getLongitude()));
        params.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("view_item_list", params);
    }

    public void logUserArrived(FirebaseAnalytics mFirebaseAnalytics, String travelRouteName) {

        Bundle params = new Bundle();
        params.putString("route_name", travelRouteName);
        // The route name goes under "route_name" rather than item_name, the same key that inbound,
        // outbound, filter and destination events use.
        params.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("user_arrived", params);
    }

    public void logUserInbound(FirebaseAnalytics mFirebaseAnalytics, String currentRoute, long duration) {

        Bundle inbound = new Bundle();
        // Inbound and outbound events use the same keys ("value" as a long duration in seconds,
        // plus "route_name"), so they can be compared side by side.
        inbound.putLong("value", duration);
        inbound.putString("route_name", currentRoute);
        inbound.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("user_inbound", inbound);
    }

    public void logFilterStop(FirebaseAnalytics mFirebaseAnalytics, String currentRoute, String stopName) {

        Bundle filteredStopEvent = new Bundle();
        // The stop name and the route name are both required to tell which stop was filtered on
        // which route. Either can be null, and a null value is simply stored in the bundle as
        // null.
        filteredStopEvent.putString("stop_name", stopName);
        filteredStopEvent.putString("route_name", currentRoute);
        filteredStopEvent.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("filter_stop", filteredStopEvent);
    }

    public void logProfileSelect(FirebaseAnalytics mFirebaseAnalytics, boolean isProfile) {

        String contentType;
        // For example, isProfile true sends content_type "view profile" and false sends "view
        // login". Both share the "select_content" event name and the "Navigation Menu" category
        // with logNavigationMenuSelect.
        if(isProfile) { contentType = "view profile"; } else { contentType = "view login"; }
        Bundle selectProfileContent = new Bundle();
        selectProfileContent.putString("item_category", "Navigation Menu");
        selectProfileContent.putString("content_type", contentType);
        mFirebaseAnalytics.logEvent("select_content", selectProfileContent);
    }

    public void logOutOfService(FirebaseAnalytics mFirebaseAnalytics, Location mLastLocation) {
        Bundle outOfService = new Bundle();
        // Unlike logViewItemList, this string has a comma after the latitude, giving "lat 51.5,
        // lng -0.12" for the same fix. Queries that parse the location must allow for both shapes.
        outOfService.putString("location", String.format("lat %s, lng %s", mLastLocation.getLatitude(), mLastLocation.getLongitude()));
        outOfService.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("out_of_service", outOfService);
    }

    public void logSignUp(FirebaseAnalytics mFirebaseAnalytics, String userEmail) {
        Bundle localSignUp = new Bundle();
        // The email is used as the item_id, and "local" as the sign-up method, which separates
        // this sign-up from others.
        localSignUp.putString("item_id", userEmail);
        localSignUp.putString("sign_up_method", "local");
        localSignUp.putString("item_category", "Registration");
        mFirebaseAnalytics.logEvent("sign_up", localSignUp);
    }

    public void logUserOutbound(FirebaseAnalytics mFirebaseAnalytics, String travelRouteName, long duration) {

        Bundle outbound = new Bundle();
        // The long duration goes under "value", the same key used for the inbound duration.
        outbound.putLong("value", duration);
        outbound.putString("route_name", travelRouteName);
        outbound.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("user_outbound", outbound);
    }

    public void logViewItem(FirebaseAnalytics mFirebaseAnalytics, String currentRouteId, String currentRouteName) {

        Bundle params = new Bundle();
        // The bundle has the same three keys as the confirm_on_board pair below, plus the
        // "PublicBus" category.
        params.putString("item_id", currentRouteId);
        params.putString("item_name", currentRouteName);
        params.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("view_item", params);
    }

    public void logLocalLogin(FirebaseAnalytics mFirebaseAnalytics, String userEmail) {

        Bundle localLogin = new Bundle();
        localLogin.putString("item_id", userEmail);
        localLogin.putString("item_name", "LoginLocal");
        localLogin.putString("item_category", "Registration");
        // The "login" event is shared with logFacebookLogin. item_name separates the methods, and
        // item_id holds an email here but a Facebook id there.
        mFirebaseAnalytics.logEvent("login", localLogin);
    }

    public void logStopDestinationClick(FirebaseAnalytics mFirebaseAnalytics, String currentRoute, String destinationStopName) {

        Bundle stopDestinationClick = new Bundle();
        // The key "destination_stop_name" is separate from the "stop_name" key in logFilterStop,
        // so the two kinds of stop selection stay in different parameters.
        stopDestinationClick.putString("destination_stop_name", destinationStopName);
        stopDestinationClick.putString("route_name", currentRoute);
        stopDestinationClick.putString("item_category","PublicBus");
        mFirebaseAnalytics.logEvent("stop_destination_click", stopDestinationClick);
    }

    public void logFacebookLogin(FirebaseAnalytics mFirebaseAnalytics, String facebookId) {

        Bundle facebookLogin = new Bundle();
        facebookLogin.putString("item_id", facebookId);
        facebookLogin.putString("item_name", "LoginFacebook");
        facebookLogin.putString("item_category", "Registration");
        mFirebaseAnalytics.logEvent("login", facebookLogin);
    }

    public void logConfirmOnBoard(FirebaseAnalytics mFirebaseAnalytics, String currentRouteId, String routeName) {

        Bundle onBoard = new Bundle();
        onBoard.putString("item_id", currentRouteId);
        onBoard.putString("item_name", routeName);
        // This event and "confirm_not_on_board" carry the same two keys and no category. Only the
        // event name records whether the user confirmed boarding.
        mFirebaseAnalytics.logEvent("confirm_on_board", onBoard);
    }

    public void logSignOut(FirebaseAnalytics mFirebaseAnalytics, String currentUserEmail) {

        Bundle signOut = new Bundle();
        // The email goes under "user_email" here and in both edit_profile events, not under
        // item_id as in sign_up and login.
        signOut.putString("user_email", currentUserEmail);
        signOut.putString("item_category", "Registration");
        mFirebaseAnalytics.logEvent("sign_out", signOut);
    }

    public void logConfirmNotOnBoard(FirebaseAnalytics mFirebaseAnalytics, String currentRouteId, String routeName) {

        Bundle notOnBoard = new Bundle();
        notOnBoard.putString("item_id", currentRouteId);
        notOnBoard.putString("item_name", routeName);
        mFirebaseAnalytics.logEvent("confirm_not_on_board", notOnBoard);
    }

    public void logNavigationMenuSelect(FirebaseAnalytics mFirebaseAnalytics, String contentId) {

        Bundle selectNavigationMenuContent = new Bundle();
        // contentId is the only value that varies. content_type is always "Navigation Menu
        // Content", which separates these entries from the profile and login entries of
        // logProfileSelect.
        selectNavigationMenuContent.putString("item_id", contentId);
        selectNavigationMenuContent.putString("item_category", "Navigation Menu");
        selectNavigationMenuContent.putString("content_type", "Navigation Menu Content");
        mFirebaseAnalytics.logEvent("select_content", selectNavigationMenuContent);
    }

    public void logViewEditProfile(FirebaseAnalytics mFirebaseAnalytics, String userEmail) {

        Bundle viewEditProfile = new Bundle();
        viewEditProfile.putString("user_email", userEmail);
        viewEditProfile.putString("action", "View Edit Profile");
        // Viewing and saving the profile both log "edit_profile". Only the "action" string, "View
        // Edit Profile" or "Save Profile", tells the two steps apart.
        mFirebaseAnalytics.logEvent("edit_profile", viewEditProfile);
    }

    public void logSaveProfile(FirebaseAnalytics mFirebaseAnalytics, String userEmail) {

        Bundle saveProfile = new Bundle();
        saveProfile.putString("user_email", userEmail);
        saveProfile.putString("action", "Save Profile");
        mFirebaseAnalytics.logEvent("edit_profile", saveProfile);
    }
}

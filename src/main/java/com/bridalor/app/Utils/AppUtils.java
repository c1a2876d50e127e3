package com.bridalor.app.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bridalor.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Collection of `static public` methods and Strings
 * that are methods that we are sure that need to be called statically
 * which have a better organization than other classes
 */
public class AppUtils {

    /**
     * These values are read once when the class loads and are only used by getDeviceInfo. version
     * is a literal and is not read from the installed package.
     */
    static String version = "1.5.2-beta";
    static int  sdkVersion = Build.VERSION.SDK_INT;
    static String device = Build.DEVICE;
    static String modelAndProduct = Build.MODEL+" ("+ Build.PRODUCT+")";
    static String androidVersion = Build.VERSION.RELEASE;
    static String brand = Build.BRAND;
    static String display = Build.DISPLAY;
    static String cpuAbi = Build.CPU_ABI;

    static String hardware = Build.HARDWARE;
    static String buildId = Build.ID;
    static String manufacturer = Build.MANUFACTURER;
    static String serial = Build.SERIAL;
    static String user = Build.USER;
    static String host = Build.HOST;
    /**
     * Kernel version followed by the build's incremental value in parentheses, in the form
     * "kernel(incremental)".
     */
    static String osVersion = System.getProperty("os.version")+"("+ Build.VERSION.INCREMENTAL+")";

    /**
     * Builds a single intent that sends an email through the gmail app
     * with the given file attached.
     *
     * @param to - Recipient you want to send it to.
     * @param subject - Subject of the email
     * @param filename - File to attach
     * @return intent - sending an email to the given address
     */
    public static Intent buildGmailIntent(String to, String subject, String filename) {
        Intent gmailIntent = new Intent(Intent.ACTION_SEND);
        gmailIntent.setType("message/rfc822");
        gmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        gmailIntent.putExtra(Intent.EXTRA_TEXT, "");

        gmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bridalor.app.gmailattach.provider/"+filename));
        // The explicit class name limits this to the Gmail compose screen. If Gmail is not
        // installed, starting the intent throws ActivityNotFoundException.
        gmailIntent.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");

        return gmailIntent;
    }

    /**
     * Creates a location based on a latitude, longitude and bearing
     * @param latitude
     * @param longitude
     * @param bearing
     * @return  Location
     */
    public static Location createLocation(double latitude, double longitude, float bearing ){
        // Only latitude, longitude and bearing are set. Time, accuracy, altitude and speed keep
        // the defaults of Location.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setBearing(bearing);
        return location;
    }

    /**
     * Opens the device location settings
     * @param activity
     */
    public static void openLocationSettings(Activity activity){
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The request code comes back to this activity's onActivityResult, so any handler there
        // must match it exactly.
        activity.startActivityForResult(viewIntent, 14125);
    }

    /**
     * Number of whole days between two dates
     * @param date1     Earliest date (Should be earliest)
     * @param date2     Latest date  (Should be the latest)
     * @return          Days between the two
     */
    public static long daysBetween(Date date1, Date date2) {
        // 86400000 is 24 × 60 × 60 × 1000. Long division truncates toward zero, so 36 hours gives
        // 1, and a date2 36 hours before date1 gives -1.
        return (date2.getTime() - date1.getTime()) / 86400000L; //86400000 miliseconds
    }

    /**
     * Check if the image being set a is a specific resource ID
     * The default getResources().getDrawable(R.id.image)
     * will never equal getResources().getDrawable(R.id.image)
     * making all the methods using this become useless
     *
     * @param c         Context to get access to the application resources
     * @param iv        ImageView we are checking
     * @param resourceId ResourceId which we are comparing
     * @return          True is the resource id and image match, false if not
     */
    @SuppressLint("NewApi")
    public static boolean isImageResource(Context c, ImageView iv, int resourceId) {
        boolean result = false;
        // Validate the parameters just in case
        if(c == null || iv == null || iv.getDrawable() == null) {
            return result;
        }

        // Constant state of the current image
        Drawable.ConstantState mainImage = iv.getDrawable().getConstantState();
        // NewApi is suppressed because the two-argument getDrawable runs only behind the Lollipop
        // check. Both branches throw Resources.NotFoundException for an unknown resourceId, and it
        // is not caught here.
        Drawable.ConstantState cstate;

        // Getting the constant state of the resource
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // We are using 21+ which means we can access the theme
            cstate = c.getResources().getDrawable(resourceId, c.getTheme()).getConstantState();
        }
        else{
            // We need to use the old way of getting the resources
            cstate = c.getResources().getDrawable(resourceId).getConstantState();
        }

        // This is a reference comparison. Two loads of one resource are different Drawables but
        // share the same ConstantState.
        if(mainImage == cstate) {
            result = true;
        }

        return result;
    }

    /**
     * Number of whole seconds between two dates
     * @param date1     Earliest date (Should be earliest)
     * @param date2     Latest date  (Should be the latest)
     * @return          Seconds between the two
     */
    public static long secondsBetween(Date date1, Date date2) {
        // This truncates like daysBetween, so dates 1999 ms apart give 1.
        return (date2.getTime() - date1.getTime()) / 1000;
    }

    /**
     * Opens the wireless settings of the device
     * @param a Current Activity to launch the intent from
     */
    public static void openWirelessSettings(Activity a){
        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The request code comes back to this activity's onActivityResult, so any handler there
        // must match it exactly.
        a.startActivityForResult(i, 31464);
    }

    /**
     * Displays the common no network available toast
     * @param c Context to show the toast in
     */
    public static void showNoNetworkToast(Context c){
        Toast.makeText(c, "No Network Available", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes a file to the cache directory
     * @param c     Context
     * @param fName     Name of the file
     * @param fContent  Content to write
     * @throws IOException
     */
    public static void writeCacheFile(Context c, String fName, String fContent) throws IOException{
        // fName is joined to the cache directory as a path, so a name containing a separator needs
        // its subdirectory to exist already.
        File file = new File(c.getCacheDir() +File.separator+fName);
        // The return value is ignored. FileOutputStream truncates an existing file, so each call
        // replaces the previous content.
        file.createNewFile();
        FileOutputStream fOut = new FileOutputStream(file);
        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "UTF8");
        PrintWriter pw = new PrintWriter(myOutWriter);
        // println adds a line separator after the content, and a null fContent is written as the
        // text "null".
        pw.println(fContent);
        pw.flush();
        // Closing the PrintWriter also closes the writer and stream under it.
        pw.close();
    }

    /**
     * Builds a report of the app version, device and network operator
     * @param context
     * @return the device information text
     */
    public static String getDeviceInfo(Context context){
        String info = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tm.getNetworkOperatorName();

        try {

            // Each entry starts with a newline and a space, which gives one field per line.
            info = "Device Information:";

            info += "\n App Version" +version;
            info += "\n OS Version: " +osVersion;
            info += "\n OS API Level: " +sdkVersion;
            info += "\n Device: " +device;
            info += "\n Model (and Product): " +modelAndProduct;
            info += "\n ANDROID VERSION: " +androidVersion;
            info += "\n BRAND: " +brand;
            info += "\n DISPLAY: " +display;
            info += "\n CPU_ABI: " +cpuAbi;
            info += "\n HARDWARE: " +hardware;
            info += "\n Build ID: " +buildId;
            info += "\n MANUFACTURER: " +manufacturer;
            info += "\n SERIAL: " +serial;
            info += "\n USER: " +user;
            info += "\n HOST: " +host;
            info += "\n NETWORK OPERATOR NAME: " + operatorName;
            info += "\n NETWORK OPERATOR NAME: " + operatorName;

        } catch (Exception e) {
        }
        return info;
    }

    /**
     * Takes us to the Play app page
     * @param c
     */
    public static void openPlayStoreSecure(Context c) {
        // The market URI is tried first, and the web URL is used only when no app handles it. If
        // nothing handles the web URL either, that exception reaches the caller.
        final String appName = c.getPackageName();
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    /**
     * Check if location is enabled
     * @param c
     * @return
     */
    public static boolean isLocationEnabled(Context c) {
        // Both branches overwrite this default.
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This stays OFF when the setting is missing, so a missing setting reports location as
            // disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }else{
            // Before KitKat the setting is a comma-separated list of enabled providers, and null
            // or empty means none.
            String locationProviders = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }
        return enabled;
    }

    /**
     * Share App with description
     * @param c
     */
    public static void shareApp(Context c){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The text is the localized share_description, a space, and then the store URL for this
        // package.
        sendIntent.putExtra(Intent.EXTRA_TEXT, c.getString(R.string.share_description)+" https://play.google.com/store/apps/details?id="+c.getPackageName());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Bridalor");
        sendIntent.setType("text/plain");
        // No chooser is used, and ActivityNotFoundException is not caught here.
        c.startActivity(sendIntent);
    }

    /**
     * This uses the same fallback as openPlayStoreSecure but with an http URL. It returns true
     * whenever no exception escapes.
     */
    public static boolean openPlayStore(Context c){
        String appPackageName = c.getPackageName();
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        return true;
    }

    /**
     * send feedback
     * @param c
     * @return
     */
    public static boolean sendFeedback(Context c){

        // The report is written before the chooser starts, so the attachment exists when the mail
        // app reads it through the provider.
        try {
            String fileName = "app.log";

            // Writing the device report to attach to the email
            AppUtils.writeCacheFile(c,fileName,AppUtils.getDeviceInfo(c));
            // Letting the user email support with the report attached through the custom provider
            c.startActivity(Intent.createChooser(AppUtils.buildGmailIntent(c.getString(R.string.bridalor_support_email), c.getString(R.string.feedback_email_subject),fileName), "Send feedback"));

        }catch (IOException ioe){
            ioe.printStackTrace();
        }
        // This also returns true when writing the report failed. In that case no chooser is shown.
        return true;

    }

    /**
     * Set the status bar color
     * @param a Activity to set the color of the status bar
     * @param c Color you want to apply
     */
    public static void setStatusBarColor(Activity a, int c){
        // Only available from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = a.getWindow();
            // setStatusBarColor only takes effect with this flag set. c is a color value, not a
            // resource ID.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(c);
        }
    }

    /**
     * Hide the keyboard
     * @param c context to get the keyboard input manager from
     * @param v The view object (in a fragment you should use activity.findViewById)
     */
    public static void hideKeyboard(Context c, View v){
        InputMethodManager imm = (InputMethodManager) c.getSystemService(c.INPUT_METHOD_SERVICE);
        // v must be attached to a window, because its token selects which window's keyboard is
        // closed.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sets the progress bar color, with a fallback for pre-lollipop devices
     * @param p progress bar to change the color
     * @param c Color
     */
    public static void setProgressColor(ProgressBar p, String c){
        // Use the old method of setting the drawable filter
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise. SRC_IN keeps the drawable's shape and replaces
            // its color.
            p.getProgressDrawable().setColorFilter( Color.parseColor(c), PorterDuff.Mode.SRC_IN);
        }
        else{
            p.setProgressTintList(ColorStateList.valueOf(Color.parseColor(c)));
        }
    }

    /**
     * Check if internet is available
     * @param c Context to pull the ConnectionManage from
     * @return True if connected to internet
     * False if not connected to internet
     */
    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(c.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network means none. This is also true while still connecting, so a request
        // can fail right after it returns true.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static int getStatusBarHeight(Context c) {
        int result = 0;
        // An identifier of 0 means the framework has no such dimen, and then 0 is returned. The
        // result is in pixels.
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0 ) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}

/*
 * Builds and queues Volley HTTP requests for the app's backend: journey ETA, route and waypoint
 * lookups, location and point tracking, journey creation, device lookup, and account registration,
 * login, profile and password calls. One lazily created instance holds a single request queue and
 * two base URLs, which getInstance rereads from app configuration and string resources on every
 * call; the inner JourneyApi and AccountApi read that same state. Most call methods put their
 * parameters in a query string, add an Accept header and usually a Bearer Authorization header,
 * and wrap a GsonRequest whose listeners forward to the caller's RequestHolder. Each call method
 * stores the request in the holder and then enqueues it through addRequest with a retry policy,
 * the caller's tag and immediate priority. Callers cancel by tag with cancelRequests.
 */
package com.bridalor.app.api;

import android.content.Context;
import android.location.Location;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.reflect.TypeToken;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.Login.SignUpFragment.AuthType;
import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.GeoJson.GeoJsonCoordinates;
import com.bridalor.app.Model.LocationModel;
import com.bridalor.app.Model.NearbyRouteModel;
import com.bridalor.app.Model.NextEtaModel;
import com.bridalor.app.Model.PointLocationModel;
import com.bridalor.app.Model.RegistrationModel.AuthToken;
import com.bridalor.app.Model.RegistrationModel.UserProfileModel;
import com.bridalor.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class WebApiClient {

    public static final String className = WebApiClient.class.getName();

    /**
     * Volley retry policy for ordinary calls: 15000 ms initial timeout, 4 retries, backoff
     * multiplier 2.0. After each retry the timeout grows by timeout times multiplier, so it goes
     * 15000, then 45000, then 135000 ms.
     */
    private static RetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(15000, 4, (float) 2.0);

    // Set policy for tracking requests, 5 second timeout with up to 6 retries.
    private static RetryPolicy trackingRetryPolicy = new DefaultRetryPolicy(5000 , 6, (float) 2.0);

    /**
     * Created on the first getInstance call and then reused; getInstance is synchronized on the
     * class, so creation happens once.
     */
    private static WebApiClient instance;

    /**
     * Reset from the api_url string resource on every getInstance call. Only postPoint and
     * findDevice build their URLs from it.
     */
    public String apiUrl;

    /**
     * Inner, non-static classes, so their methods read the outer baseUrl, context and queue at
     * call time rather than copying them.
     */
    private final JourneyApi journeyApi = new JourneyApi();
    private final AccountApi accountApi = new AccountApi();

    /**
     * Static and shared by postLocation and postPoint. The pattern ends in milliseconds and an RFC
     * 822 zone offset such as +0100.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    /**
     * Stays null until the first request is queued; cancelRequests checks for that.
     */
    private RequestQueue requestQueue;

    /**
     * Prefix for most endpoints. Reset from the configured API endpoint on every getInstance call,
     * and it must end with a slash because paths are appended directly.
     */
    public String baseUrl;

    /**
     * Evaluates to "application/json; charset=utf-8" and is used as the body type by the
     * AccountApi requests.
     */
    private static final String jsonContentType = String.format("application/json; charset=%s", "utf-8");
    /**
     * The context from the first getInstance call. Later calls use their own context only to
     * refresh the two URLs; this one is used for preferences and for creating the queue.
     */
    Context context;

    /**
     * Get the shared web api client, refreshing its endpoints from the app configuration.
     */
    public synchronized static WebApiClient getInstance(Context context) {
        // Lazy creation under the class lock; the URL refresh below runs on every call, not just
        // the first.
        if (null == instance) {
            instance = new WebApiClient(context);
        }
        // Rereading here means a changed endpoint takes effect for requests built after the next
        // getInstance call; requests already queued keep their URL.
        instance.baseUrl = AppPreferences.getInstance().getConfigData(context).getApiEndPoint();
        instance.apiUrl = context.getString(R.string.api_url);
        return instance;
    }

    private WebApiClient(Context c) {
        this.context = c;
    }

    // Escapes a value for use inside a quoted JSON string; null stays null.
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote escapes and wraps in double quotes; the substring drops that outer
        // pair. For example a"b becomes "a\"b" and is returned as a\"b. A null result passed to
        // String.format with %s is written as the text null.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Applies the shared settings to a request and queues it. The tag is what cancelRequests
     * matches on.
     */
    private <T> void addRequest(Request<T> request, RetryPolicy policy, Object tag, Request.Priority priority) {
        request.setRetryPolicy(policy);
        request.setTag(tag);
        // Priority is set only on GsonRequest instances; any other Request type keeps whatever
        // priority it reports itself.
        if (request instanceof GsonRequest) {
            ((GsonRequest<T>)request).setPriority(priority);
        }
        // getRequestQueue creates and starts the queue on first use, so no queue exists until the
        // first call.
        getRequestQueue().add(request);
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context so the queue does not hold on to whichever
            // context created the client.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Asks for the next ETA between the current position and a journey point on a route. The
     * result reaches the caller through holder.onSuccess or holder.onError, not through the
     * returned request.
     */
    public Request getNextEta(final double posLat, final double posLng,
                              final double journeyLat, final double journeyLng,
                              final String routeId, final Object tag,
                              final RequestHolder<GsonRequest<NextEtaModel>, NextEtaModel> holder) {
        // UTF-8 is always supported in Java, so the catch below does not run in practice and the
        // URL is always formatted.
        String url = "";
        try {
            // String.valueOf turns a null routeId into the text null instead of throwing. A
            // latitude such as 51.5 is sent as 51.5, and URL encoding leaves digits, the dot and
            // the minus sign unchanged.
            url = String.format("%smatrix/next/eta?type=PublicBus&lat1=%s&lng1=%s&lat2=%s&lng2=%s&routeId=%s", baseUrl,
                    URLEncoder.encode(String.valueOf(posLat), "UTF-8"),
                    URLEncoder.encode(String.valueOf(posLng), "UTF-8"),
                    URLEncoder.encode(String.valueOf(journeyLat), "UTF-8"),
                    URLEncoder.encode(String.valueOf(journeyLng), "UTF-8"),
                    URLEncoder.encode(String.valueOf(routeId), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Client app token from preferences. String concatenation writes a null token as the text
        // null after Bearer.
        String token = AppPreferences.getInstance().getClientAppToken(context);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);

        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson can parse the
        // response into NextEtaModel.
        GsonRequest<NextEtaModel> request = new GsonRequest<>(Request.Method.GET, url, headers, new TypeToken<NextEtaModel>() {
        }.getType(), new Response.Listener<NextEtaModel>() {
            @Override
            public void onResponse(NextEtaModel response) {
                // holder.getRequest() returns the request stored below; Volley delivers callbacks
                // only after the request is queued, so the holder is already filled in.
                holder.onSuccess(response, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        // Must come before addRequest so that a callback delivered at any time after queuing finds
        // the request in the holder.
        holder.setRequest(request);
        addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

        // Returned so the caller can cancel this one request directly instead of by tag.
        return request;
    }

    /**
     * Same flow as getNextEta, but with only the journey point and route, against the single-point
     * ETA endpoint.
     */
    public Request getEta(final double journeyLat, final double journeyLng, final String routeId, final Object tag,
                          final RequestHolder<GsonRequest<EtaModel>, EtaModel> holder) {
        String url = "";
        try {
            url = String.format("%smatrix/eta?type=PublicBus&lat=%s&lng=%s&routeId=%s", baseUrl,
                    URLEncoder.encode(String.valueOf(journeyLat), "UTF-8"),
                    URLEncoder.encode(String.valueOf(journeyLng), "UTF-8"),
                    URLEncoder.encode(String.valueOf(routeId), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String token = AppPreferences.getInstance().getClientAppToken(context);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);

        GsonRequest<EtaModel> request = new GsonRequest<>(Request.Method.GET, url, headers, new TypeToken<EtaModel>() {
        }.getType(), new Response.Listener<EtaModel>() {
            @Override
            public void onResponse(EtaModel response) {
                holder.onSuccess(response, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

        return request;
    }

    /**
     * Lists routes near a location. The location must not be null, and the radius is sent as given
     * with no range check.
     */
    public Request getNearbyRoutes(final Location location, final int radius, final Object tag,
                                   final RequestHolder<GsonRequest<ArrayList<NearbyRouteModel>>, ArrayList<NearbyRouteModel>> holder) {

        String url = "";
        try {
            url = String.format("%sroutes/bylocation?lat=%s&lng=%s&radius=%s", baseUrl,
                    URLEncoder.encode(String.valueOf(location.getLatitude()), "UTF-8"),
                    URLEncoder.encode(String.valueOf(location.getLongitude()), "UTF-8"),
                    URLEncoder.encode(String.valueOf(radius), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String token = AppPreferences.getInstance().getClientAppToken(context);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);

        // Gson needs the full ArrayList<NearbyRouteModel> type from the TypeToken; a raw list type
        // would yield generic maps instead of route models.
        GsonRequest<ArrayList<NearbyRouteModel>> request = new GsonRequest<>(Request.Method.GET, url, headers,
                new TypeToken<ArrayList<NearbyRouteModel>>() {}.getType(), new Response.Listener<ArrayList<NearbyRouteModel>>() {
            @Override
            public void onResponse(ArrayList<NearbyRouteModel> response) {
                holder.onSuccess(response, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

        return request;
    }

    /**
     * Reports one tracked position; every value travels in the query string and the POST has no
     * body. The iob flag is written as true or false.
     */
    public Request postLocation(final LocationModel model, final boolean iob, final Object tag,
                                final RequestHolder<GsonRequest<Void>, Void> holder) {
        String url = "";
        try {
            // The timestamp is URL-encoded because a plus sign in the zone offset would otherwise
            // be read by the server as a space. Coordinates, speed and accuracy are inserted as
            // plain number text, and URLEncoder throws if the journey or route id is null.
            url = String.format("%stracking/location/byuser?dateTimeZone=%s&lat=%s&lng=%s&speed=%s&accuracy=%s&journeyId=%s&routeId=%s&iob=%s&transportType=PublicBus",
                    baseUrl,
                    URLEncoder.encode(dateFormat.format(model.getLocation().getTime()), "UTF-8"),
                    model.getLocation().getLatitude(),
                    model.getLocation().getLongitude(),
                    model.getLocation().getSpeed(),
                    model.getLocation().getAccuracy(),
                    URLEncoder.encode(model.getJourneyId(), "UTF-8"),
                    URLEncoder.encode(model.getRouteId(), "UTF-8"),
                    iob);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String token = AppPreferences.getInstance().getClientAppToken(context);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);

        GsonRequest<Void> request = new GsonRequest<>(Request.Method.POST, url, headers, new TypeToken<Void>() {
        }.getType(), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // A Void response carries no data, so success is reported with null.
                holder.onSuccess(null, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        // Uses the shorter tracking retry policy instead of the default one.
        addRequest(request, trackingRetryPolicy, tag, Request.Priority.IMMEDIATE);

        RequestFuture.newFuture().setRequest(request);

        return request;
    }

    /**
     * Reports a point of type BS with an empty point name. It builds on apiUrl rather than baseUrl
     * and passes no header map.
     */
    public Request postPoint(final PointLocationModel model, final Object tag,
                             final RequestHolder<GsonRequest<Void>, Void> holder) {
        String url = "";
        try {
            // Every location value is URL-encoded here. The empty pointName leaves pointName= with
            // no value in the URL.
            url = String.format("%stracking/point/byuser?pointType=%s&pointName=%s&dateTimeZone=%s&lat=%s&lng=%s&speed=%s&accuracy=%s&journeyId=%s&routeId=%s",
                    apiUrl,
                    URLEncoder.encode("BS", "UTF-8"),
                    "",
                    URLEncoder.encode(dateFormat.format(model.getLocation().getTime()), "UTF-8"),
                    URLEncoder.encode(String.valueOf(model.getLocation().getLatitude()), "UTF-8"),
                    URLEncoder.encode(String.valueOf(model.getLocation().getLongitude()), "UTF-8"),
                    URLEncoder.encode(String.valueOf(model.getLocation().getSpeed()), "UTF-8"),
                    URLEncoder.encode(String.valueOf(model.getLocation().getAccuracy()), "UTF-8"),
                    URLEncoder.encode(model.getJourneyId(), "UTF-8"),
                    URLEncoder.encode(model.getRouteId(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        GsonRequest<Void> request = new GsonRequest<Void>(Request.Method.POST, url, null, new TypeToken<Void>() {
        }.getType(), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                holder.onSuccess(null, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        addRequest(request, trackingRetryPolicy, tag, Request.Priority.IMMEDIATE);

        return request;
    }

    /**
     * Fetches a count of journeys for the device's current time zone; the response is parsed as a
     * single Integer.
     */
    public Request getJourneyCount(final Object tag, final RequestHolder<GsonRequest<Integer>, Integer> holder) {
        String url = null;
        try {
            // Time zone IDs contain slashes, so encoding matters: Europe/London is sent as
            // Europe%2FLondon.
            url = String.format("%stracking/journey/count?timeZone=%s", baseUrl,
                    URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String token = AppPreferences.getInstance().getClientAppToken(context);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);

        GsonRequest<Integer> request = new GsonRequest<>(Request.Method.GET, url, headers, new TypeToken<Integer>() {
        }.getType(), new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                holder.onSuccess(response, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

        return request;
    }

    /**
     * Get waypoints to the end of a route from a provided location
     */
    public Request getWaypoints(final String routeId, final double journeyLat, final double journeyLng, final Object tag,
                                final RequestHolder<GsonRequest<ArrayList<GeoJsonCoordinates>>, ArrayList<GeoJsonCoordinates>> holder) {
        // The URL fixes radius=100. routeId is encoded directly, not through String.valueOf, so a
        // null routeId throws from URLEncoder.
        String url = "";
        try {
            url = String.format("%swaypoints/byrouteid/toend?type=PublicBus&lat=%s&lng=%s&routeId=%s&radius=100", baseUrl,
                    URLEncoder.encode(String.valueOf(journeyLat), "UTF-8"),
                    URLEncoder.encode(String.valueOf(journeyLng), "UTF-8"),
                    URLEncoder.encode(routeId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String token = AppPreferences.getInstance().getClientAppToken(context);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + token);

        GsonRequest<ArrayList<GeoJsonCoordinates>> request = new GsonRequest<>(Request.Method.GET, url, headers,
                new TypeToken<ArrayList<GeoJsonCoordinates>>() {}.getType(),
                new Response.Listener<ArrayList<GeoJsonCoordinates>>() {
            @Override
            public void onResponse(ArrayList<GeoJsonCoordinates> response) {
                holder.onSuccess(response, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

        return request;
    }

    /**
     * Look up the registered device by its OS instance id and installation id.
     */
    public Request findDevice(final String osInstanceId, final String installationId, final Object tag,
                              final RequestHolder<GsonRequest<String>, String> holder) {
        String url = "";
        try {
            // Neither id may be null, since URLEncoder rejects null. This is a POST with no body
            // and no Authorization header.
            url = String.format("%suser/devices/find?deviceType=Android&osInstanceId=%s&installationId=%s", apiUrl,
                    URLEncoder.encode(osInstanceId, "UTF-8"),
                    URLEncoder.encode(installationId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Passing String as the Gson type means the response body is parsed as a single JSON
        // string value.
        GsonRequest<String> request = new GsonRequest<String>(Request.Method.POST, url, null, new TypeToken<String>() {
        }.getType(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                holder.onSuccess(response, holder.getRequest());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.onError(error, holder.getRequest());
            }
        });

        holder.setRequest(request);
        addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

        return request;
    }

    public JourneyApi getJourneyApi() { return journeyApi; }

    /**
     * Cancels every queued or running request whose tag equals the given one. Volley then delivers
     * no callback for those requests, so their holders hear nothing. If no request was ever queued
     * the queue is still null and there is nothing to cancel.
     */
    public void cancelRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Journey calls grouped on the outer client; they share its baseUrl, token lookup and queue.
     */
    public class JourneyApi {
        /**
         * Creates a journey for a device on one route. The body for route r1 is
         * {"routeIds":["r1"]}, with the route id JSON-escaped.
         */
        public Request createJourney(final String deviceId, final String routeId, final Object tag,
                         final RequestHolder<GsonRequest<String>, String> holder) {
            String url = "";

            final StringBuilder body = new StringBuilder("{\"routeIds\":[\"");
            body.append(jsonEscape(routeId));
            body.append("\"]}");

            // The device id goes in the query string; only the route list goes in the body.
            try {
                url = String.format("%stracking/journey?userDeviceId=%s", baseUrl,
                        URLEncoder.encode(deviceId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String token = AppPreferences.getInstance().getClientAppToken(context);

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + token);

            GsonRequest<String> request = new GsonRequest<String>(Request.Method.POST, url, headers, new TypeToken<String>() {
            }.getType(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    holder.onSuccess(response, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public byte[] getBody() {
                    byte[] bytes = null;
                    try {
                        bytes = body.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return bytes;
                }
            };
            // Same order as the outer methods: store in the holder first, then queue.
            holder.setRequest(request);
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

            return request;
        }
    }

    public AccountApi getAccountApi() { return accountApi; }

    /**
     * Account calls grouped on the outer client. Each method builds its own JSON body or form
     * parameters and its own header set.
     */
    public class AccountApi {
        /**
         * Registers a user. For username u and password p without a provider the body is
         * {"username": "u","providers":[],"password": "p"}. For Facebook or Google, authBody is
         * placed as-is inside the braces of the single provider object, so it must already be
         * valid JSON members.
         */
        public Request register(final AuthType authType, final String authBody, final String username,
                                final String password, final Object tag,
                                final RequestHolder<GsonRequest<Void>, Void> holder) {
            String url = baseUrl + "user/register";

            StringBuilder builder = new StringBuilder();
            builder.append(String.format("{\"username\": \"%s\",", jsonEscape(username)));

            // The Facebook and Google branches produce the same text; any other auth type sends an
            // empty provider list.
            if (authType == AuthType.FACEBOOK) {
                builder.append(String.format("\"providers\":[{%s}],", authBody));
            } else if (authType == AuthType.GOOGLE) {
                builder.append(String.format("\"providers\":[{%s}],", authBody));
            } else {
                builder.append("\"providers\":[],");
            }

            String token = AppPreferences.getInstance().getClientAppToken(context);

            // Appending the password closes the JSON object. The builder is held in a final
            // variable so the anonymous request class below can read it in getBody.
            final StringBuilder body = builder.append(String.format("\"password\": \"%s\"}", jsonEscape(password)));

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Authorization", "Bearer " + token);

            GsonRequest<Void> request = new GsonRequest<Void>(Request.Method.POST, url, headers, new TypeToken<Void>() {
            }.getType(), new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    holder.onSuccess(response, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return jsonContentType;
                }

                @Override
                public byte[] getBody() {
                    byte[] bytes = null;
                    try {
                        bytes = body.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return bytes;
                }
            };

            holder.setRequest(request);
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

            return request;
        }

        /**
         * Fetches a user profile with the caller's own token instead of the client app token, and
         * sends the username as a custom header.
         */
        public Request getProfile(final String username, final String auth, final Object tag,
                                  final RequestHolder<GsonRequest<UserProfileModel>, UserProfileModel> holder) {
            String url = baseUrl + "user/profile";

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + auth);
            headers.put("username", username);
            headers.put("Accept", "application/json");

            GsonRequest<UserProfileModel> request = new GsonRequest<UserProfileModel>(Request.Method.GET, url, headers,
                    new TypeToken<UserProfileModel>() { }.getType(), new Response.Listener<UserProfileModel>() {
                @Override
                public void onResponse(UserProfileModel response) {
                    holder.onSuccess(response, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return jsonContentType;
                }
            };

            holder.setRequest(request);
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

            return request;
        }

        /**
         * Password-grant login. The fields come from getParams, which Volley's default getBody
         * encodes as a URL-encoded form in UTF-8, so no getBody override is needed. No
         * Authorization header is sent.
         */
        public Request loginWithPassword(final String password, final String username,
                                         final String clientId, final String clientSecret, final Object tag,
                                         final RequestHolder<GsonRequest<AuthToken>, AuthToken> holder) {
            String url = baseUrl + "token/local";

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");

            GsonRequest<AuthToken> request = new GsonRequest<AuthToken>(Request.Method.POST, url, headers, new TypeToken<AuthToken>() {
            }.getType(), new Response.Listener<AuthToken>() {
                @Override
                public void onResponse(AuthToken response) {
                    holder.onSuccess(response, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // A HashMap does not keep insertion order, so the order of the form fields in
                    // the body is not fixed.
                    Map<String, String> params = new HashMap<>();
                    params.put("grant_type", "password");
                    params.put("username", username);
                    params.put("password", password);
                    params.put("client_id", clientId);
                    params.put("client_secret", clientSecret);
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            holder.setRequest(request);
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

            return request;
        }

        /**
         * Exchanges Facebook profile data and a Facebook access token for an app token. The email
         * fills both the username and the email fields.
         */
        public Request loginWithFacebook(final String email, final String familyName, final String givenName,
                                         final String id, final String gender, final String displayName,
                                         final String authToken, final Object tag,
                                         final RequestHolder<GsonRequest<AuthToken>, AuthToken> holder) {
            String url = baseUrl + "token/facebook";

            final StringBuilder body = new StringBuilder();
            body.append(String.format("{\"id\": \"%s\",", jsonEscape(id)));
            body.append(String.format("\"username\": \"%s\",", jsonEscape(email)));
            body.append(String.format("\"email\": \"%s\",", jsonEscape(email)));
            body.append(String.format("\"name\" : {\"familyName\":\"%s\",\"givenName\":\"%s\"},", jsonEscape(familyName), jsonEscape(givenName)));
            body.append(String.format("\"displayName\": \"%s\",", jsonEscape(displayName)));
            body.append(String.format("\"gender\": \"%s\",", jsonEscape(gender)));
            body.append(String.format("\"photos\": [\"http://graph.facebook.com/%s/picture?type=large\"],", jsonEscape(id)));
            body.append(String.format("\"accessToken\": \"%s\"}", jsonEscape(authToken)));

            // Get access token for client API
            String token = AppPreferences.getInstance().getClientAppToken(context);

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Authorization", "Bearer " + token);

            GsonRequest<AuthToken> request = new GsonRequest<AuthToken>(Request.Method.POST, url, headers, new TypeToken<AuthToken>() {
            }.getType(), new Response.Listener<AuthToken>() {
                @Override
                public void onResponse(AuthToken token) {
                    holder.onSuccess(token, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return jsonContentType;
                }

                @Override
                public byte[] getBody() {
                    byte[] bytes = null;
                    try {
                        bytes = body.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return bytes;
                }
            };

            holder.setRequest(request);
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

            return request;
        }

        /**
         * Posts profile changes to the same path that getProfile reads. It returns nothing, so the
         * caller gets the request only through holder.getRequest().
         */
        public void updateProfile(final String givenName, final String familyName, final String username,
                                     final String email, final String gender,
                                     final String authToken, final Object tag,
                                     final RequestHolder<GsonRequest<JSONObject>, JSONObject> holder) {
            String url = baseUrl + "user/profile";

            final StringBuilder body = new StringBuilder();
            // The opening brace here starts the object that the email field below closes.
            body.append(String.format("{ \"name\" : {\"familyName\":\"%s\",\"givenName\":\"%s\"},", jsonEscape(familyName), jsonEscape(givenName)));
            // The username field in the body is filled from email, while the username header below
            // carries the username argument.
            body.append(String.format("\"username\": \"%s\",", jsonEscape(email)));
            // Given and family names joined by one space: Ann and Lee give "Ann Lee".
            body.append(String.format("\"displayName\": \"%s %s\",", jsonEscape(givenName), jsonEscape(familyName)));
            body.append(String.format("\"gender\": \"%s\",", jsonEscape(gender)));
            body.append(String.format("\"email\": \"%s\"}", jsonEscape(email)));

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + authToken);
            headers.put("username",  username);
            headers.put("Accept", "application/json");

            GsonRequest<JSONObject> request = new GsonRequest<JSONObject>(Request.Method.POST, url, headers, new TypeToken<JSONObject>() {
            }.getType(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    holder.onSuccess(response, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return jsonContentType;
                }

                @Override
                public byte[] getBody() {
                    byte[] bytes = null;
                    try {
                        bytes = body.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return bytes;
                }
            };

            holder.setRequest(request);
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);
        }

        /**
         * Changes a password with the user's token. The body's username field comes from the email
         * argument, and both the old and new passwords are JSON-escaped.
         */
        public Request changePassword(final String oldPassword, final String newPassword, final String email,
                                     final String authToken, final Object tag,
                                     final RequestHolder<GsonRequest<JSONObject>, JSONObject> holder) {
            String url = baseUrl + "user/password";

            final StringBuilder body = new StringBuilder();
            body.append(String.format("{\"username\": \"%s\",", jsonEscape(email)));
            body.append(String.format("\"password\": \"%s\",", jsonEscape(oldPassword)));
            body.append(String.format("\"newPassword\": \"%s\"}", jsonEscape(newPassword)));

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + authToken);
            headers.put("Accept", "application/json");

            GsonRequest<JSONObject> request = new GsonRequest<JSONObject>(Request.Method.POST, url, headers, new TypeToken<JSONObject>() {
            }.getType(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    holder.onSuccess(response, holder.getRequest());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.onError(error, holder.getRequest());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return jsonContentType;
                }

                @Override
                public byte[] getBody() {
                    byte[] bytes = null;
                    try {
                        bytes = body.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return bytes;
                }
            };

            holder.setRequest(request);
            // Like every other call, this is stored in the holder before it is queued, and it uses
            // the default retry policy.
            addRequest(request, defaultRetryPolicy, tag,  Request.Priority.IMMEDIATE);

            return request;
        }
    }
}

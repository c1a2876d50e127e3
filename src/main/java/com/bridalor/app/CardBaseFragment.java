/*
 * Base for screens shown on a SlidingCardLayout owned by the host activity. The fragment registers
 * itself as the card's listener and passes card events and measured heights to the host through
 * OnCardBaseFragmentListener. It also turns Volley failures into a blocking error panel. onAttach
 * makes the host implement that interface, and the card is looked up from the activity in
 * onCreate, in onActivityCreated and lazily. Each resume wires the slider button and toolbar to
 * toggle the card. Height measuring waits for a one-shot pre-draw listener, so offsets and card
 * states are set only after layout.
 */
package com.bridalor.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.CustomTextView;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.choosebus.JourneyTrackingFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CardBaseFragment extends BaseFragment implements SlidingCardLayout.CardListener {

    private final static String TAG = CardBaseFragment.class.getSimpleName();

    /**
     * Looked up in the activity's layout by id sliding_card, not in this fragment's view; it stays
     * null while that id is missing.
     */
    SlidingCardLayout slidingCardLayout;
    CoordinatorLayout coordinatorLayout;

    /**
     * Views whose visible heights make up the card offset. updateCardOffset sets this list, and
     * the two notice methods do nothing while it is still null.
     */
    ArrayList<View> cardViews;


    private OnCardBaseFragmentListener cardListener;

    /**
     * True until the first onResume finishes; onCreate sets it back, so a recreated fragment
     * starts over.
     */
    boolean firstResume = true;

    /**
     * Contract the host activity must implement. Card events and this fragment's measured heights
     * are passed to it.
     */
    public interface OnCardBaseFragmentListener {
        void setToolbarAction(Drawable icon, View.OnClickListener listener);

        void setCardBehavior(FloatingActionButton.Behavior behavior);

        void setHeaderClickListener(View.OnClickListener listener);

        View.OnClickListener getHeaderClickListener();

        boolean isCardAnchored();

        boolean isCardDraggable();

        void onCollapsedHeight(int height);

        void onCardSlide(View view, int top);

        void onCardExpanded();

        void onCardOffset(int offset);

        void onCardRetry();
    }

    /**
     * The slider button and the toolbar both call this. COLLAPSED goes to EXPANDED, and every
     * other state, including ANCHORED and DRAGGED, goes to COLLAPSED.
     */
    private void toggleCardState() {
        if (slidingCardLayout.getCardState() == SlidingCardLayout.CardState.COLLAPSED)
            slidingCardLayout.setCardState(SlidingCardLayout.CardState.EXPANDED);
        else {
            slidingCardLayout.setCardState(SlidingCardLayout.CardState.COLLAPSED);
        }
    }

    /**
     * Asks the host to retry; does nothing while detached.
     */
    protected void notifyListenerRefresh() {
        if (cardListener != null) {
            cardListener.onCardRetry();
        }
    }

    /**
     * True only when a listener is attached and reports the card anchored.
     */
    protected boolean listenerCanRefresh() {
        return cardListener != null && cardListener.isCardAnchored();
    }

    /**
     * True when no listener is attached; otherwise the result of isCardDraggable.
     */
    protected boolean listenerIsCardBlocked() {
        return cardListener == null || cardListener.isCardDraggable();
    }

    /**
     * Null while detached; otherwise the host's current header click action.
     */
    protected View.OnClickListener getListenerClickAction() {
        return cardListener != null ? cardListener.getHeaderClickListener() : null;
    }

    /**
     * Builds a Location that holds only the given latitude and longitude.
     */
    protected Location createLocation(double lat, double lon) {
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    /**
     * Lazily gets the card from the activity, so the fragment must be attached; returns null if
     * the activity has no sliding_card view.
     */
    public SlidingCardLayout getCardLayout() {
        if (slidingCardLayout == null) {
            slidingCardLayout = (SlidingCardLayout) getActivity().findViewById(R.id.sliding_card);
        }
        return slidingCardLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that lacks the interface fails here, at attach time, and never during a later
            // callback.
            cardListener = (OnCardBaseFragmentListener) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement OnCardBaseFragmentListener");
        }

    }

    protected void setListenerToolbarAction(Drawable drawable, View.OnClickListener listener) {
        if (cardListener != null) {
            cardListener.setToolbarAction(drawable, listener);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstResume = true;
        // The card and coordinator are looked up again and this fragment is registered as the card
        // listener. The same is done in onActivityCreated, so both callbacks bind to the host's
        // current views.
        slidingCardLayout = (SlidingCardLayout) getActivity().findViewById(R.id.sliding_card);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);
        if (slidingCardLayout != null) {
            slidingCardLayout.setCardListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gets true only on the first resume after onCreate; the flag is cleared after the call,
        // so later resumes pass false.
        setupCardControls(firstResume);
        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. The relay methods check for null, so host callbacks are dropped until
        // the next attach.
        cardListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        slidingCardLayout = (SlidingCardLayout) getActivity().findViewById(R.id.sliding_card);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);

        if (slidingCardLayout != null) {
            slidingCardLayout.setCardListener(this);
        }
    }


    @Override
    public void onCardAnchored(View view) {
        // Anchored, dragged and expanded all show the expand-more icon. Only the collapsed state
        // switches to expand-less.
        updateSliderIcon(true);
    }


    @Override
    public void onCardDragged(View view) {
        updateSliderIcon(true);
    }


    @Override
    public void onCardExpanded(View view) {
        updateSliderIcon(true);
    }


    @Override
    public void onCardCollapsed(View view) {
        updateSliderIcon(false);
    }

    /**
     * A hidden card leaves the slider icon unchanged.
     */
    @Override
    public void onCardHidden(View view) {

    }

    @Override
    public void onCardSlide(View child, int top) {
        // Each slide position goes straight to the host unchanged.
        if (cardListener != null) {
            cardListener.onCardSlide(child, top);
        }
    }

    /**
     * Shows card blocking error state: error message and retry button.
     *
     * @param error      SERVER/CLIENT error
     * @param request    json request
     * @param container  blocking error state container view
     * @param listener   retry action
     */
    protected void showErrorState(VolleyError error, GsonRequest request, LinearLayout container, View.OnClickListener listener) {
        TextView errText = (TextView) container.findViewById(R.id.blocking_error_text);
        Button errBtn = (Button) container.findViewById(R.id.blocking_error_btn);

        Log.e(TAG, String.format("Rest API Error: %s, Message: %s", error.toString(), error.getMessage()));
        // The HTTP status is checked first when a response exists. The Volley error type is used
        // only when there is no response or the status is below 400 and not 401 or 408. Any error
        // type not matched below leaves the panel as it was.
        NetworkResponse response = request.getNetworkResponse();

        if (response != null && response.statusCode == 401) {
            // Unauthorized responses leave the error state untouched.
        } else if (response != null && response.statusCode == 408) {
            // 408 is tested before the general 4xx range, so a request timeout gets the timeout
            // text and a retry instead of the update prompt.
            errText.setText(getResources().getString(R.string.api_timeout_error_message));
            errBtn.setText(R.string.api_error_btn_retry);
            errBtn.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            errBtn.setOnClickListener(listener);
        } else if (response != null && response.statusCode >= 400 && response.statusCode <= 499) {
            // Any other 4xx, for example 404, shows the update prompt. Its button calls
            // AppUtils.openPlayStoreSecure and hides the panel instead of running the retry
            // listener.
            errText.setText(R.string.api_update_error_message);
            errBtn.setText(R.string.api_error_btn_update);
            errBtn.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            errBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openPlayStoreSecure(getActivity());
                    container.setVisibility(View.GONE);
                }
            });
        } else if (response != null && response.statusCode >= 500) {
            // Example: 503 shows the server message with the retry button.
            errText.setText(R.string.api_server_error_message);
            errBtn.setText(R.string.api_error_btn_retry);
            errBtn.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            errBtn.setOnClickListener(listener);
        } else {
            // Volley's NoConnectionError extends NetworkError, so it must be tested first or it
            // would get the generic network message.
            if (error instanceof NoConnectionError) {
                errText.setText(R.string.api_nointernet_error_message);
                errBtn.setText(R.string.api_error_btn_retry);
                errBtn.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                errBtn.setOnClickListener(listener);
            } else if (error instanceof NetworkError) {
                errText.setText(R.string.api_network_error_message);
                errBtn.setText(R.string.api_error_btn_retry);
                errBtn.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                errBtn.setOnClickListener(listener);
            } else if (error instanceof TimeoutError) {
                errText.setText(getResources().getString(R.string.api_timeout_error_message));
                errBtn.setText(R.string.api_error_btn_retry);
                errBtn.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                errBtn.setOnClickListener(listener);
            } else if (error instanceof ParseError) {

                // Set by either markup check so that the update prompt below is skipped.
                boolean networkRedirected = false;
                // The body is inspected: a markup page instead of data means the request was
                // redirected, e.g. to a network login page. Otherwise the update prompt follows.
                if (response.headers != null && response.headers.get("Content-Type") != null
                        && response.headers.get("Content-Type").startsWith("text/html")) {
                    //no internet or some other network errors
                    errText.setText(R.string.api_nointernet_error_message);
                    errBtn.setText(R.string.api_error_btn_retry);
                    errBtn.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                    errBtn.setOnClickListener(listener);
                    networkRedirected = true;
                } else {
                    String responseBody = null;
                    try {
                        // The body is decoded with the charset named in the headers. With no
                        // headers, responseBody stays null and counts as a redirect.
                        if (response.headers != null)
                            responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        // Unsupported charset: the body is treated as missing.
                    }

                    // Example: a body such as "  <html>..." trims to text starting with "<" and
                    // gets the no-internet text with retry; a JSON body starting with "{" falls
                    // through to the update prompt.
                    if (responseBody == null || responseBody.trim().startsWith("<")) {
                        errText.setText(R.string.api_nointernet_error_message);
                        errBtn.setText(R.string.api_error_btn_retry);
                        errBtn.setVisibility(View.VISIBLE);
                        container.setVisibility(View.VISIBLE);
                        errBtn.setOnClickListener(listener);
                        networkRedirected = true;
                    }
                }
                if (!networkRedirected) {
                    errText.setText(R.string.api_update_error_message);
                    errBtn.setText(R.string.api_error_btn_update);
                    errBtn.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                    errBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openPlayStoreSecure(getActivity());
                            container.setVisibility(View.GONE);
                        }
                    });
                }

            } else if (error instanceof ServerError) {
                errText.setText(R.string.api_server_error_message);
                errBtn.setText(R.string.api_error_btn_retry);
                errBtn.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                errBtn.setOnClickListener(listener);
            } else if (error instanceof AuthFailureError) {
                // Auth failures show a login label, but the button only hides the panel; the given
                // retry listener is not attached.
                errText.setText(R.string.api_auth_failure_error_message);
                errBtn.setText(R.string.api_error_btn_login);
                errBtn.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                errBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        container.setVisibility(View.GONE);
                    }
                });
            }
        }
    }


    /**
     * A card still DRAGGING is first set to DRAGGED and then to the requested state; a card in any
     * other state goes straight to the requested state.
     */
    protected void setCardStateSafely(SlidingCardLayout.CardState cardState) {
        if (getCardLayout().getCardState() == SlidingCardLayout.CardState.DRAGGING) {
            getCardLayout().setCardState(SlidingCardLayout.CardState.DRAGGED);
        }
        getCardLayout().setCardState(cardState);
    }


    /**
     * Shows or hides the network banner in this fragment's view and then recomputes the card
     * offset from cardViews. Does nothing when there is no view, no text view, or cardViews has
     * not been set yet.
     */
    public void showNetworkNotice(String string, boolean show) {

        View view = getView();
        if (view != null) {
            final LinearLayout layoutNotifyNetwork = (LinearLayout) view.findViewById(R.id.layout_notify_network);
            CustomTextView txtNetworkNotification = (CustomTextView) view.findViewById(R.id.txtNetworkNotification);
            Button buttonFixNetwork = (Button) view.findViewById(R.id.btn_fix_network);

            if (txtNetworkNotification != null && cardViews != null) {
                if (show) {
                    layoutNotifyNetwork.setVisibility(View.VISIBLE);
                    updateCardOffset(cardViews);

                    // The banner and its button share one listener, which shows the no-network
                    // toast.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.showNoNetworkToast(getActivity());
                        }
                    };

                    layoutNotifyNetwork.setOnClickListener(listener);
                    buttonFixNetwork.setOnClickListener(listener);

                    txtNetworkNotification.setText(string);
                } else {
                    layoutNotifyNetwork.setVisibility(View.GONE);
                    updateCardOffset(cardViews);
                }
            }
        }
    }

    /**
     * Same flow as showNetworkNotice but for the GPS banner; the caller supplies the click action
     * for the banner and its button.
     */
    public void showGpsNotice(String string, boolean show, View.OnClickListener listener) {

        View view = getView();
        if (view != null) {
            final LinearLayout layoutNotifyGPS = (LinearLayout) view.findViewById(R.id.layout_notify_gps);
            CustomTextView txtGPSNotification = (CustomTextView) view.findViewById(R.id.txtGPSNotification);
            Button buttonFixGPS = (Button) view.findViewById(R.id.btn_fix_gps);

            if (txtGPSNotification != null && cardViews != null) {
                if (show) {
                    layoutNotifyGPS.setVisibility(View.VISIBLE);
                    updateCardOffset(cardViews);

                    layoutNotifyGPS.setOnClickListener(listener);
                    buttonFixGPS.setOnClickListener(listener);

                    txtGPSNotification.setText(string);
                } else {
                    layoutNotifyGPS.setVisibility(View.GONE);
                    updateCardOffset(cardViews);
                }
            }
        }
    }

    /**
     * Sums the visible heights of views after the next layout and reports the total to the host
     * through onCardOffset. A null or empty list reports 0 at once and leaves cardViews unchanged.
     */
    protected void updateCardOffset(ArrayList<View> views) {
        if (views != null && views.size() != 0) {
            View firstView = views.get(0);

            cardViews = views;

            final View rootview = firstView.getRootView();
            // Pre-draw runs after layout, so getHeight returns measured sizes. The listener
            // removes itself first so that it runs only once.
            rootview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rootview.getViewTreeObserver().removeOnPreDrawListener(this);

                    int height = 0;
                    for (View view : views) {
                        // Only VISIBLE views count; null entries and GONE or INVISIBLE views add
                        // nothing.
                        if (view != null && view.getVisibility() == View.VISIBLE) {
                            height = height + view.getHeight();

                            if (view instanceof ProgressBar) {
                                // A visible ProgressBar counts its height minus 13dp. Example: if
                                // dpToPx(13F) gives 26, a 200px header and a 100px bar give 200 +
                                // 100 - 26 = 274.
                                height = height - ScreenMetrics.fromContext(getActivity()).dpToPx(13F);
                            }
                        }
                    }
                    if (cardListener != null)
                        cardListener.onCardOffset(height);

                    return true;
                }
            });

        } else {

            if (cardListener != null)
                cardListener.onCardOffset(0);
        }
    }

    /**
     * Runs on every resume. It tells the host the card is expanded, makes the slider button and
     * toolbar toggle the card, binds this fragment as the card listener again, and then snaps a
     * card left DRAGGED.
     */
    public void setupCardControls(boolean firstResume) {

        if (cardListener != null) {
            cardListener.onCardExpanded();
        }

        final View view = getView();
        if (view != null) {
            ImageButton btnSlider = (ImageButton) view.findViewById(R.id.btnSlider);
            if (btnSlider != null) {
                btnSlider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleCardState();
                    }
                });
            }

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleCardState();
                    }
                });
            }

        }

        // Found lazily because onResume can run before the earlier lookups have found the card.
        if (slidingCardLayout == null) {
            slidingCardLayout = (SlidingCardLayout) getActivity().findViewById(R.id.sliding_card);
        }
        slidingCardLayout.setCardListener(this);

        snapCardToAnchor();

    }

    public OnCardBaseFragmentListener getCardListener() {
        return cardListener;
    }

    /**
     * Passes the card's collapsed header height to the host.
     */
    protected void notifyListenerCardChanged(int headerHeight) {
        if (cardListener != null) {
            cardListener.onCollapsedHeight(headerHeight);
        }
    }


    /**
     * After the next layout, picks the card state from the visible height of views. If the screen
     * height minus the anchor point is larger than that height, the card anchors; otherwise it
     * expands. Example: screen 1920 and anchor 1200 leave 720, so content 500 anchors and content
     * 800 expands.
     */
    protected void anchorCardToViews(ArrayList<View> views) {
        if (views != null && views.size() != 0) {
            View firstView = views.get(0);

            final View rootview = firstView.getRootView();

            rootview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rootview.getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = 0;
                    for (View view : views) {
                        height = (view != null && view.getVisibility() == View.VISIBLE) ? height + view.getHeight() : height;
                    }
                    getCardLayout().setEnabled(true);

                    if (ScreenMetrics.fromContext(getContext()).getScreenHeight() - getCardLayout().getAnchorPoint() > height) {
                        // JourneyTrackingFragment collapses instead, to a header exactly as tall
                        // as the measured views.
                        if (CardBaseFragment.this instanceof JourneyTrackingFragment) {
                            getCardLayout().setCollapsedHeaderHeight(height);
                            getCardLayout().setCardState(SlidingCardLayout.CardState.COLLAPSED);
                        } else {
                            getCardLayout().setCardState(SlidingCardLayout.CardState.ANCHORED);
                        }
                    } else {
                        getCardLayout().setCardState(SlidingCardLayout.CardState.EXPANDED);
                    }

                    // The card is enabled while the state is set, then disabled again only for
                    // JourneyTrackingFragment, which blocks further dragging there.
                    if (CardBaseFragment.this instanceof JourneyTrackingFragment) {
                        getCardLayout().setEnabled(false);
                    } else {
                        getCardLayout().setEnabled(true);
                    }

                    return true;
                }
            });
        } else {
            // A null or empty list anchors the card at once, without measuring.
            getCardLayout().setCardState(SlidingCardLayout.CardState.ANCHORED);
        }
    }


    /**
     * true selects the expand-more icon and false the expand-less icon; nothing happens if there
     * is no view or no slider button.
     */
    public void updateSliderIcon(boolean expand) {
        View view = getView();
        if (view != null) {
            ImageButton btnSlider = (ImageButton) view.findViewById(R.id.btnSlider);
            if (btnSlider != null) {
                if (expand && btnSlider.getDrawable() != ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_more_white_24dp)) {
                    btnSlider.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_more_white_24dp));
                } else if (!expand && btnSlider.getDrawable() != ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_less_white_24dp)) {
                    btnSlider.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_less_white_24dp));
                }
            }
        }
    }


    /**
     * Only a card left DRAGGED moves. Its top below the anchor point anchors it; a top at or above
     * that point expands it. Example: with anchor 1200, top 1300 gives ANCHORED and top 900 gives
     * EXPANDED.
     */
    protected void snapCardToAnchor() {
        if (slidingCardLayout.getCardState() != null && getCardLayout().getCardState() == SlidingCardLayout.CardState.DRAGGED) {
            if (getCardLayout().getTop() > slidingCardLayout.getAnchorPoint()) {
                getCardLayout().setCardState(SlidingCardLayout.CardState.ANCHORED);
            } else {
                getCardLayout().setCardState(SlidingCardLayout.CardState.EXPANDED);
            }
        }
    }

    /**
     * Passes the snap height to the card; skipped when the activity has no card view.
     */
    protected void setCollapsedHeight(int height) {
        if (getCardLayout() != null) {
            getCardLayout().setSnapToCollapsedHeight(height);
        }
    }

}

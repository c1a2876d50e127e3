// Stand-in for the app's map library, which can't be had here (no tiles, no network): a plain
// View that keeps a camera (centre, zoom), markers and lines in geographic coordinates and
// draws them with a web-mercator projection around the camera centre: a plain background,
// lines as lines, markers as filled dots. A tap (ACTION_UP) on a marker or on empty map is
// reported to the OnMapTapListener.
package org.mapstub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends View {

    /** A marker: id, position, colour and title. */
    public static final class Marker {
        private final String id;
        private final double latitude;
        private final double longitude;
        private final int color;
        private final String title;

        Marker(String id, double latitude, double longitude, int color, String title) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.color = color;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getColor() {
            return color;
        }

        public String getTitle() {
            return title;
        }
    }

    /** A line through {lat, lng} points, in one colour. */
    public static final class Line {
        private final String id;
        private final List<double[]> points;
        private final int color;

        Line(String id, List<double[]> points, int color) {
            this.id = id;
            this.points = points;
            this.color = color;
        }

        public String getId() {
            return id;
        }

        /** The points as {lat, lng} pairs (copies). */
        public List<double[]> getPoints() {
            List<double[]> copy = new ArrayList<>(points.size());
            for (double[] point : points) {
                copy.add(point.clone());
            }
            return Collections.unmodifiableList(copy);
        }

        public int getColor() {
            return color;
        }
    }

    public interface OnMapTapListener {
        void onMarkerTap(Marker marker);

        void onMapTap(double latitude, double longitude);
    }

    private static final int BACKGROUND_COLOR = Color.rgb(0xEA, 0xE6, 0xDF);
    private static final float TILE_SIZE_DP = 256f;
    private static final float MARKER_RADIUS_DP = 8f;
    private static final float MARKER_TAP_RADIUS_DP = 24f;
    private static final float LINE_WIDTH_DP = 4f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private double cameraLatitude;
    private double cameraLongitude;
    private float zoom = 2f;

    private OnMapTapListener tapListener;
    private Runnable mapReadyListener;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(LINE_WIDTH_DP * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStyle(Paint.Style.FILL);
    }

    // ---- camera ----

    public void setCamera(double latitude, double longitude, float zoom) {
        cameraLatitude = latitude;
        cameraLongitude = longitude;
        this.zoom = zoom;
        invalidate();
    }

    public double getCameraLatitude() {
        return cameraLatitude;
    }

    public double getCameraLongitude() {
        return cameraLongitude;
    }

    public float getZoom() {
        return zoom;
    }

    // ---- markers ----

    /** Adds a marker, replacing any marker with the same id. */
    public void addMarker(String id, double latitude, double longitude, int color, String title) {
        removeMarkerById(id);
        markers.add(new Marker(id, latitude, longitude, color, title));
        invalidate();
    }

    public void removeMarker(String id) {
        if (removeMarkerById(id)) {
            invalidate();
        }
    }

    public void clearMarkers() {
        markers.clear();
        invalidate();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    private boolean removeMarkerById(String id) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).getId().equals(id)) {
                markers.remove(i);
                return true;
            }
        }
        return false;
    }

    // ---- lines ----

    /** Adds a line through {lat, lng} points, replacing any line with the same id. */
    public void addLine(String id, List<double[]> latLngPoints, int color) {
        removeLineById(id);
        List<double[]> points = new ArrayList<>(latLngPoints.size());
        for (double[] point : latLngPoints) {
            points.add(new double[] {point[0], point[1]});
        }
        lines.add(new Line(id, points, color));
        invalidate();
    }

    public void removeLine(String id) {
        if (removeLineById(id)) {
            invalidate();
        }
    }

    public void clearLines() {
        lines.clear();
        invalidate();
    }

    public List<Line> getLines() {
        return Collections.unmodifiableList(new ArrayList<>(lines));
    }

    private boolean removeLineById(String id) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getId().equals(id)) {
                lines.remove(i);
                return true;
            }
        }
        return false;
    }

    // ---- projection (web mercator around the camera centre) ----

    private double worldSize() {
        return TILE_SIZE_DP * density * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Where the point is drawn, in this view's pixels. */
    public PointF toScreen(double latitude, double longitude) {
        double world = worldSize();
        double x = (mercatorX(longitude) - mercatorX(cameraLongitude)) * world + getWidth() / 2.0;
        double y = (mercatorY(latitude) - mercatorY(cameraLatitude)) * world + getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    /** The {lat, lng} under a point of this view. */
    private double[] fromScreen(float x, float y) {
        double world = worldSize();
        double mx = mercatorX(cameraLongitude) + (x - getWidth() / 2.0) / world;
        double my = mercatorY(cameraLatitude) + (y - getHeight() / 2.0) / world;
        double longitude = mx * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new double[] {latitude, longitude};
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        for (Line line : lines) {
            linePaint.setColor(line.getColor());
            PointF previous = null;
            for (double[] point : line.points) {
                PointF current = toScreen(point[0], point[1]);
                if (previous != null) {
                    canvas.drawLine(previous.x, previous.y, current.x, current.y, linePaint);
                }
                previous = current;
            }
        }
        float radius = MARKER_RADIUS_DP * density;
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getLatitude(), marker.getLongitude());
            markerPaint.setColor(marker.getColor());
            canvas.drawCircle(p.x, p.y, radius, markerPaint);
        }
    }

    // ---- taps ----

    public void setOnMapTapListener(OnMapTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                handleTap(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void handleTap(float x, float y) {
        if (tapListener == null) {
            return;
        }
        float tapRadius = MARKER_TAP_RADIUS_DP * density;
        Marker nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getLatitude(), marker.getLongitude());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= tapRadius && distance < nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            tapListener.onMarkerTap(nearest);
        } else {
            double[] latLng = fromScreen(x, y);
            tapListener.onMapTap(latLng[0], latLng[1]);
        }
    }

    // ---- ready ----

    /** Runs {@code listener} once the view has a size: now if it has one, else after layout. */
    public void setOnMapReadyListener(Runnable listener) {
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            mapReadyListener = null;
            listener.run();
        } else {
            mapReadyListener = listener;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mapReadyListener != null && getWidth() > 0 && getHeight() > 0) {
            Runnable listener = mapReadyListener;
            mapReadyListener = null;
            listener.run();
        }
    }
}

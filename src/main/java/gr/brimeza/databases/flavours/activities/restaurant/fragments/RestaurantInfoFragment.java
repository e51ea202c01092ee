/*
 * Shows a restaurant's working hours, type, average rating, ratings per diet and its place on a
 * map. newInstance puts the restaurant in the arguments, onCreate reads it, and onCreateView fills
 * the text views from it and starts loading the map. The MapView needs its host's lifecycle calls,
 * so onStart, onResume, onPause, onStop, onDestroyView and onSaveInstanceState each pass their
 * call on to it. onMapReady then drops a marker at the restaurant's coordinates.
 */
package gr.brimeza.databases.flavours.activities.restaurant.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseFragment;
import gr.brimeza.databases.flavours.model.DietRatingPair;
import gr.brimeza.databases.flavours.model.RestaurantUserView;

public class RestaurantInfoFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String RESTAURANT_INFO = "RESTAURANT_INFO";

    // Map related references
    private MapView gMapView = null;
    /**
     * This is read once in onCreate and used both when the view is built and later in onMapReady.
     */
    private RestaurantUserView restaurant;

    public static RestaurantInfoFragment newInstance(RestaurantUserView restaurant) {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(RESTAURANT_INFO, restaurant);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This throws if the fragment was not made through newInstance, because getArguments is
        // then null.
        restaurant = getArguments().getParcelable(RESTAURANT_INFO);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurant_info, container, false);

        // Working Hours
        TextView workingHours = rootView.findViewById(R.id.restaurant_working_hours);

        // Both times are needed; if either one is null, "-" stands in for both in the formatted
        // text.
        if (restaurant.getOpeningTime() != null && restaurant.getClosingTime() != null)
            workingHours.setText(getString(R.string.restaurant_working_hours, restaurant.getOpeningTime(), restaurant.getClosingTime()));
        else
            workingHours.setText(getString(R.string.restaurant_working_hours, "-", "-"));


        // Type
        TextView type = rootView.findViewById(R.id.restaurant_type);
        type.setText(getString(R.string.restaurant_type, restaurant.getType()));


        // Average Rating
        TextView averageRating = rootView.findViewById(R.id.restaurant_average_rating);
        // -1 marks a restaurant with no rating, and the view is then hidden rather than showing
        // -1.
        if (restaurant.getAverageRating() != -1)
            averageRating.setText(getString(R.string.restaurant_average_rating, restaurant.getAverageRating()));
        else
            averageRating.setVisibility(View.GONE);


        // Average Rating Per Diet
        if (!restaurant.getAverageRatingPerDiet().isEmpty()) {
            LinearLayout averageRatingPerDiet = rootView.findViewById(R.id.restaurant_average_rating_per_diet);
            averageRatingPerDiet.setVisibility(View.VISIBLE);

            // Each pair becomes a new TextView holding the diet name and its rating, appended in
            // list order.
            for (DietRatingPair pair : restaurant.getAverageRatingPerDiet()) {
                TextView item = new TextView(getContext());
                item.setText(getString(R.string.restaurant_diet_average_rating, pair.getDietName(), pair.getRating()));
                averageRatingPerDiet.addView(item);
            }
        }

        // Gets the MapView from the XML layout
        gMapView = rootView.findViewById(R.id.restaurant_map);

        // Needs to call MapView.getMapAsync() to register for callbacks on OnMapReadyCallback
        gMapView.getMapAsync(this);
        // The map gets back the state that onSaveInstanceState kept for it.
        gMapView.onCreate(savedInstanceState);


        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // gMapView is set only in onCreateView, so these checks cover calls made before any view
        // exists.
        if (gMapView != null)
            gMapView.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (gMapView != null)
            gMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's MapView goes with it; onCreateView makes a new one if the view comes back.
        if (gMapView != null)
            gMapView.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gMapView != null)
            gMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gMapView != null)
            gMapView.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gMapView != null)
            gMapView.onSaveInstanceState(outState);
    }

    /**
     * The map calls this once the load started by getMapAsync finishes, which can be after
     * onCreateView returns. By then restaurant is already set, because onCreate ran first.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Add the marker and move the camera.
        LatLng location = new LatLng(restaurant.getLatitude(), restaurant.getLongitude());
        // The marker is titled with the restaurant's name and uses the pub_marker drawable instead
        // of the default pin.
        googleMap.addMarker(new MarkerOptions()
                .position(location)
                .title(restaurant.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pub_marker)));
        // The camera glides to the marker at zoom level 12 rather than jumping there.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12));
    }
}

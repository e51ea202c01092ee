/*
 * Shows a list of places as markers on an embedded map. The list arrives through the fragment
 * arguments set by newInstance and is read back in onCreate. onCreateView inflates the layout,
 * finds the MapView and asks for the map asynchronously. onMapReady then adds a marker for each
 * place whose type matches a known category, and moves the camera. A MapView hosted in a fragment
 * must be told about each lifecycle step, so every lifecycle callback forwards to it, guarded for
 * the time before a view exists.
 */
package gr.brimeza.databases.flavours.activities.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.model.Restaurant;

import java.util.ArrayList;

public class MainMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Filled in onCreate from the arguments and read in onMapReady, which loops over it without a
     * null check, so the fragment has to be created through newInstance.
     */
    private ArrayList<Restaurant> restaurants;

    /**
     * Null until onCreateView runs; each lifecycle forward below skips the call while it is null.
     */
    private MapView gMapView = null;


    /**
     * Bundle key shared by newInstance, which writes the list, and onCreate, which reads it back.
     */
    private static final String RESTAURANTS_TAG = "RESTAURANTS_TAG";

    /**
     * Keeps the list in the argument Bundle rather than only in a field, so a fragment the system
     * recreates gets the same list again. This is why Restaurant is written as a Parcelable.
     */
    public static MainMapFragment newInstance(ArrayList<Restaurant> restaurants) {
        MainMapFragment mainMapFragment = new MainMapFragment();

        Bundle args = new Bundle();

        args.putParcelableArrayList(RESTAURANTS_TAG, restaurants);
        mainMapFragment.setArguments(args);

        return mainMapFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restaurants = getArguments().getParcelableArrayList(RESTAURANTS_TAG);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main_map, container, false);


        gMapView = rootView.findViewById(R.id.main_map);
        // The callback is this fragment, so onMapReady runs once the map is ready; markers are
        // added only there.
        gMapView.getMapAsync(this);
        // Passes the saved state so the view can restore what onSaveInstanceState stored into the
        // same Bundle.
        gMapView.onCreate(savedInstanceState);



        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(gMapView != null) gMapView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(gMapView != null) gMapView.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The view's MapView goes with it; onCreateView makes a new one if the view comes back.
        if(gMapView != null) gMapView.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(gMapView != null) gMapView.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();
        if(gMapView != null) gMapView.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gMapView != null)  gMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap gmap) {
        // Each place's type picks its marker icon by exact, case-sensitive string match. A type
        // outside the six cases, such as "Bar" or "bakery", falls through the switch and gets no
        // marker at all. An empty list leaves the map without markers, but the camera still moves.
        for (Restaurant r:restaurants) {
            LatLng latLng = new LatLng(r.getLatitude(),r.getLongitude());
            switch(r.getType()) {
                case "cafeteria":
                    gmap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(r.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cafeteria_marker)));
                    break;
                case "restaurant":
                    gmap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(r.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.restaurant_marker)));
                    break;
                case "bar":
                    gmap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(r.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bar_marker)));
                    break;
                case "pub":
                    gmap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(r.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pub_marker)));
                    break;
                case "fast food":
                    gmap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(r.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.fast_food_marker)));
                    break;
                case "ethnic":
                    gmap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(r.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ethnic_marker)));
                    break;
            }

        }

        // Centers on a fixed point at zoom 12, whatever the positions of the markers;
        // animateCamera moves there smoothly instead of jumping.
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.6215,22.961), 12));
    }


}

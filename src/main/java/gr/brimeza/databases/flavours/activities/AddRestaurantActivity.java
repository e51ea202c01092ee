/*
 * Collects a new restaurant's name, type, map location and optional opening and closing times,
 * then posts them to the restaurants endpoint. The type spinner, the time picker callback and the
 * marker drag listener each write shared fields: restaurantType, the workingHours text, and
 * markerLongitude and markerLatitude. The add button reads those fields and passes six strings to
 * AddRestaurantTask. The task sends them in the background and reports the result in a toast. The
 * activity closes as soon as the task starts, without waiting for the server's answer.
 */
package gr.brimeza.databases.flavours.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.net.HttpURLConnection;
import java.util.Calendar;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class AddRestaurantActivity extends BaseActivity
        implements AdapterView.OnItemSelectedListener, TimePickerDialog.OnTimeSetListener, OnMapReadyCallback {

    private EditText workingHours;

    private MapView gMapView = null;
    /**
     * The fixed starting point for both the marker and the camera, and the default for the
     * coordinates that are sent if the marker is never dragged.
     */
    private LatLng Thessaloniki = new LatLng(40.628477, 22.952040);
    /**
     * The marker is draggable, so the user moves it to the restaurant's spot and onMarkerDragEnd
     * picks up the new position.
     */
    private MarkerOptions selectLocationMarker = new MarkerOptions()
            .position(Thessaloniki)
            .title("Restaurant location")
            .snippet("Please move the marker if needed.")
            .draggable(true);

    /**
     * Null until the spinner reports a selection. The add button refuses to send while it is null
     * or empty.
     */
    private String restaurantType;
    /**
     * They start at the marker's starting position, are written by onMarkerDragEnd and are read when
     * the add button builds the request.
     */
    private double markerLongitude = Thessaloniki.longitude;
    private double markerLatitude = Thessaloniki.latitude;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Call super's onCreate
        super.onCreate(savedInstanceState);
        // Inflate the proper layout
        setContentView(R.layout.activity_add_restaurant);

        // Initialize and set the Toolbar
        final Toolbar topToolbar = findViewById(R.id.add_restaurant_toolbar);
        topToolbar.setTitle(getString(R.string.add_restaurant_toolbar_title));
        setSupportActionBar(topToolbar);

        // Set back isn't displayed and show the drawer on the navigation icon
        ActionBar actionbar = getSupportActionBar();

        // getSupportActionBar can return null, so the home icon is only changed when an action bar
        // exists. The icon is replaced by a menu icon because pressing it opens the drawer rather
        // than going up.
        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Assign views
        final EditText restaurantName =  findViewById(R.id.add_restaurant_name);
        // Restaurant type spinner
        Spinner restaurantTypeSpinner =  findViewById(R.id.add_restaurant_type);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.restaurant_type, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        restaurantTypeSpinner.setAdapter(spinnerAdapter);
        restaurantTypeSpinner.setOnItemSelectedListener(this);
        // Working hours text view
        workingHours =  findViewById(R.id.add_restaurant_working_hours);
        // Touching the field opens a range time picker instead of letting the user type hours by
        // hand.
        workingHours.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacting only to ACTION_DOWN opens one dialog per touch rather than one for each
                // move or up event.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Get the current time and set the appropriate time the time picker
                    Calendar currTime = Calendar.getInstance();
                    TimePickerDialog tpDialog;

                    // Get the current selected time
                    String currentSelectedTime =  workingHours.getText().toString();
                    // If the user hasn't change anything on the TimePickerDialog then we will have
                    // an empty workingHours text view. If this happens just obtain the current time
                    if (!currentSelectedTime.isEmpty()) {
                        // Parsing assumes the text has the shape that onTimeSet writes: two parts
                        // separated by "-", each "hours:minutes". For example, "09:30 - 17:00"
                        // splits into "09:30 " and " 17:00". After splitting on ":" and trimming,
                        // that gives 9, 30, 17 and 0, which reopen the dialog on the range already
                        // chosen.
                        String[] workingHoursStartAndEnd = currentSelectedTime.split("-");
                        int startTimeHours = Integer.parseInt(workingHoursStartAndEnd[0].split(":")[0].trim());
                        int startTimeMinutes = Integer.parseInt(workingHoursStartAndEnd[0].split(":")[1].trim());
                        int endTimeHours = Integer.parseInt(workingHoursStartAndEnd[1].split(":")[0].trim());
                        int endTimeMinutes = Integer.parseInt(workingHoursStartAndEnd[1].split(":")[1].trim());
                        tpDialog = TimePickerDialog.newInstance(AddRestaurantActivity.this,
                                startTimeHours, startTimeMinutes, true,
                                endTimeHours, endTimeMinutes);
                    } else {
                        // With no range chosen yet, only a start time is given, so the dialog
                        // opens at the current time in 24-hour mode.
                        tpDialog = TimePickerDialog.newInstance(AddRestaurantActivity.this,
                                currTime.get(Calendar.HOUR_OF_DAY), currTime.get(Calendar.MINUTE), true);
                    }
                    tpDialog.show(getFragmentManager(), "Timepickerdialog");
                }
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
        // Add restaurant button
        View addRestaurantBtn = findViewById(R.id.add_restaurant_add_btn);
        addRestaurantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The six values go in the exact order that doInBackground reads params[0] to
                // params[5]. The type is lower-cased, the coordinates become strings by
                // concatenation, and an empty hours field sends empty opening and closing strings.
                // Because finish() follows at once, the outcome reaches the user only through the
                // task's toast.
                if (restaurantType != null && !restaurantType.isEmpty()) {
                    // Retrieve the text view text
                    String workingHoursStartAndEnd = workingHours.getText().toString();
                    // If this is empty then we will call the task with empty params
                    new AddRestaurantTask().execute(
                            restaurantName.getText().toString(),
                            restaurantType.toLowerCase(),
                            markerLongitude + "",
                            markerLatitude + "",
                            (workingHoursStartAndEnd.isEmpty()) ? "" : workingHoursStartAndEnd.split("-")[0].trim(),
                            (workingHoursStartAndEnd.isEmpty()) ? "" : workingHoursStartAndEnd.split("-")[1].trim());
                    // Finish this activity
                    finish();
                } else {
                    Toast.makeText(view.getContext(),
                            "Please select a restaurant type first.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Map
        gMapView = findViewById(R.id.add_restaurant_map);
        gMapView.onCreate(savedInstanceState);
        gMapView.getMapAsync(this);

        // Inflate optional drawer
        createDrawer();
        // Passes -1 to the drawer's setSelection.
        drawer.setSelection(-1L);
    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, back closes it instead of leaving the screen.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon opens the drawer and the event is consumed. Every other item falls through
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner position is turned into the type string by getWorkingTypeFromId. The add
        // button checks that string and sends it.
        restaurantType = Restaurant.RestaurantType.getWorkingTypeFromId(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { /* Do nothing for now */ }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
        // Each value below 10 gets a leading zero so the text always has two-digit fields. For
        // example, 9:05 to 17:30 gives "09", "05", "17" and "30". These fill the placeholder
        // resource, and the resulting text is what onTouch and the add button later split apart
        // again.
        String hourString = (hourOfDay < 10) ? "0" + hourOfDay : "" + hourOfDay;
        String minuteString = (minute < 10) ? "0" + minute : "" + minute;
        String hourStringEnd = (hourOfDayEnd < 10) ? "0" + hourOfDayEnd : "" + hourOfDayEnd;
        String minuteStringEnd = (minuteEnd < 10) ? "0" + minuteEnd : "" + minuteEnd;
        workingHours.setText(getString(
                R.string.add_restaurant_working_hours_placeholder,
                hourString, minuteString, hourStringEnd, minuteStringEnd));
    }

    /**
     * MapView needs the activity's lifecycle calls forwarded to it. This override and the ones
     * after it each call the superclass and then pass the event on when the map view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (gMapView != null) {
            gMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gMapView != null) {
            gMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gMapView != null) {
            gMapView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gMapView != null) {
            gMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gMapView != null) {
            gMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Forwarding the state bundle lets the map view save its own state alongside the
        // activity's.
        super.onSaveInstanceState(outState);
        if (gMapView != null) {
            gMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The draggable marker and a zoom-12 camera both start at the same fixed point.
        googleMap.addMarker(selectLocationMarker);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Thessaloniki, 12));
        // Set a marker drag listener so that we can retrieve the new marker position
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) { /* Do nothing for now */ }

            @Override
            public void onMarkerDragStart(Marker marker) { /* Do nothing for now */ }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Retrieve new marker location
                markerLongitude = marker.getPosition().longitude;
                markerLatitude = marker.getPosition().latitude;
            }
        });
    }


    /**
     * Sends the six strings from the add button as a POST form. It returns 0 only for HTTP 201, 1
     * for any other status code (including 200) and 2 when building or running the call throws.
     * onPostExecute shows the success toast only for 0.
     */
    private class AddRestaurantTask extends AsyncTask<String, Void, Integer> {

        private static final String REQ_RESTAURANT_NAME = "restaurant_name";
        private static final String REQ_RESTAURANT_CATEGORY = "restaurant_category";
        private static final String REQ_RESTAURANT_LONGITUDE = "restaurant_longitude";
        private static final String REQ_RESTAURANT_LATITUDE = "restaurant_latitude";
        private static final String REQ_RESTAURANT_OPENING = "restaurant_opening";
        private static final String REQ_RESTAURANT_CLOSING = "restaurant_closing";


        @Override
        protected void onPreExecute() {
            // Do nothing for now
        }

        @Override
        protected Integer doInBackground(String... params) {

            FormBody formBody = new FormBody.Builder()
                    .add(REQ_RESTAURANT_NAME, params[0])
                    .add(REQ_RESTAURANT_CATEGORY, params[1])
                    .add(REQ_RESTAURANT_LONGITUDE, params[2])
                    .add(REQ_RESTAURANT_LATITUDE, params[3])
                    .add(REQ_RESTAURANT_OPENING, params[4])
                    .add(REQ_RESTAURANT_CLOSING, params[5])
                    .build();

            Request request = new Request.Builder()
                    .url(SessionManager.restaurantsUrl)
                    .post(formBody)
                    .build();

            // try-with-resources closes the response on every path once its code has been read.
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == HttpURLConnection.HTTP_CREATED) {
                    // All is fine, just return
                    return 0;
                } else {
                    return 1;
                }
            } catch (Exception e) {
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // Toasts must be shown on the main thread
            if (returnVal == 0) {
                Toast.makeText(AddRestaurantActivity.this,
                        "Restaurant was added!", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(AddRestaurantActivity.this,
                        "Restaurant was not added.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}

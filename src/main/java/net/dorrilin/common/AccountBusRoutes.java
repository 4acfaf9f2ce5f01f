/*
 * Shows a list of bus routes, passed as a JSON array in the "busRoutes" intent extra, and pins
 * them on a map when Play Services is available. onCreate turns routes with nonzero coordinates
 * into markers right away. Routes with a zero latitude or longitude but a usable address go into
 * addressesToGeocode, and GeocodeAsyncTask adds their markers later in onPostExecute. markers and
 * markerBusRouteMap link each marker back to its route, so selecting a row moves the map to its
 * marker, and showing a marker's window scrolls the list to its row. Without Play Services the map
 * view is hidden and selecting a row opens the address through PLUtil.viewAddress.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBusRoutes extends PLActivity implements GoogleMap.OnInfoWindowClickListener {
  /**
   * Routes with no usable coordinates but a valid address. onCreate fills this list before
   * starting GeocodeAsyncTask, and the task then reads it on a background thread.
   */
  private List<Map<String, String>> addressesToGeocode;
  private BusRouteListAdapter listAdapter;
  private ListRecyclerView listView;
  /**
   * Defaults to 0, which equals ConnectionResult.SUCCESS, so the first onResume with a successful
   * status does not call initializeMap a second time.
   */
  private int playServicesStatus;
  private boolean hasGooglePlayServices;
  private SupportMapFragment supportMapFragment;
  private List<Marker> markers;
  /**
   * Links each marker back to its route. Routes are matched elsewhere with Map.equals, which
   * compares contents, so two routes with identical entries match each other's markers.
   */
  private Map<Marker, Map<String, String>> markerBusRouteMap;
  private GoogleMap map;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bus_routes);

    String busRoutesStr = getIntent().getStringExtra("busRoutes");
    List<Map<String, String>> busRoutes;
    try {
      // Each route becomes a String-to-String map. Malformed JSON raises an AssertionError, which
      // ends the activity instead of showing an empty list.
      busRoutes = PLUtil.stringMapFromJSONArray(new JSONArray(busRoutesStr));
    } catch (JSONException e) {
      throw new AssertionError("busRoutes must be a JSONArray of String->String objects");
    }

    setTitle(R.string.Bus_Info);
    // Checked once here. The result fixes the map-or-list branch for the whole activity, even
    // though onResume checks the status again.
    hasGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

    listView = (ListRecyclerView) findViewById(android.R.id.list);
    listAdapter = new BusRouteListAdapter(busRoutes);
    listView.setAdapter(listAdapter);
    listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
      @Override
      public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder cell, int selectedIndex, long id) {
        Map<String, String> busRoute = listAdapter.getItem(selectedIndex);
        if (hasGooglePlayServices) {
          for (Marker marker : markers) {
            Map<String, String> markerBusRoute = markerBusRouteMap.get(marker);
            // The loop does not stop at the first match, so every marker whose route has the same
            // entries is animated to and asked to show its window.
            if (busRoute.equals(markerBusRoute)) {
              // Zooms in to at least 14 but never zooms out. At zoom 10 the camera goes to 14; at
              // zoom 16 it stays at 16. The move animates over 500 ms.
              map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), Math.max(map.getCameraPosition().zoom, 14)), 500, null);
              marker.showInfoWindow();
            }
          }
        } else {
          PLUtil.viewAddress(getAddressToView(busRoute), null, AccountBusRoutes.this);
        }
      }
    });

    if (hasGooglePlayServices) {
      markers = new ArrayList<>();
      markerBusRouteMap = new HashMap<>();
      addressesToGeocode = new ArrayList<>();

      // Must run before the loop so map is set. If getMap returns null, the routes that have
      // coordinates get no marker, but routes needing geocoding are still queued.
      initializeMap();

      for (Map<String, String> busRoute : busRoutes) {
        String address = busRoute.get("address");
        // Each route must carry parseable latitude and longitude strings, because parseFloat runs
        // before any check.
        Float latitude = Float.parseFloat(busRoute.get("latitude"));
        Float longitude = Float.parseFloat(busRoute.get("longitude"));

        // A zero in either coordinate counts as missing. For example, latitude "0" with longitude
        // "-98.5" is geocoded if an address is present; without one it appears only in the list.
        if (latitude == 0 || longitude == 0) {
          if (PLUtil.validateString(address)) {
            addressesToGeocode.add(busRoute);
          }
        } else if (map != null) {
          // The marker snippet falls back to stopDescription when there is no address. Failing
          // that, it uses the present parts among busID, pickUpTime and dropOffTime; busID "12"
          // with pickUpTime "7:05" gives "12, 7:05".
          if (!PLUtil.validateString(address)) {
            if (PLUtil.validateString(busRoute.get("stopDescription"))) {
              address = busRoute.get("stopDescription");
            } else {
              ArrayList<String> addressParts = new ArrayList<>();
              if (PLUtil.validateString(busRoute.get("busID"))) addressParts.add(busRoute.get("busID"));
              if (PLUtil.validateString(busRoute.get("pickUpTime"))) addressParts.add(busRoute.get("pickUpTime"));
              if (PLUtil.validateString(busRoute.get("dropOffTime")))
                addressParts.add(busRoute.get("dropOffTime"));
              address = Joiner.on(", ").skipNulls().join(addressParts);
            }
          }

          LatLng coordinate = new LatLng(latitude, longitude);
          Marker marker = map.addMarker(new MarkerOptions()
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red))
              .snippet(address).position(coordinate));

          markers.add(marker);
          markerBusRouteMap.put(marker, busRoute);
        }
      }

      // Geocode those without coordinates
      if (!addressesToGeocode.isEmpty()) {
        // When geocoding is needed, fitting the camera to the markers waits for onPostExecute, so
        // that the geocoded markers are included.
        addTask(new GeocodeAsyncTask().execute());
      } else {
        View mapView = supportMapFragment.getView();
        if (mapView != null) {
          // Posted to the map view so the fit runs later on the UI thread, not inside onCreate.
          mapView.post(new Runnable() {
            @Override
            public void run() {
              PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
            }
          });
        }
      }
    } else {
      // Without Play Services only the list is usable, so the map fragment's view is removed from
      // the layout.
      View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
      if (mapView != null) mapView.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    // Runs on every resume. While Play Services is unavailable, this shows its error dialog each
    // time the activity returns.
    setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
    super.onResume();
  }

  private void initializeMap() {
    supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
    map = supportMapFragment.getMap();

    if (map != null) {
      map.setOnInfoWindowClickListener(this);
      map.setInfoWindowAdapter(new CustomWindowAdapter());
      map.setMyLocationEnabled(true);
      map.getUiSettings().setRotateGesturesEnabled(false);
      // Fixed starting camera at zoom 2, used until the markers are fitted.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.833322799504, -98.583068847656), 2));
    }
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    PLUtil.viewAddress(getAddressToView(markerBusRouteMap.get(marker)), null, AccountBusRoutes.this);
  }

  /**
   * Returns the route's address, or "latitude,longitude" built from the raw strings when the
   * address is not valid, for example "40.1,-75.2".
   */
  private String getAddressToView(Map<String, String> busRoute) {
    String address = busRoute.get("address");

    // Address was not given by the caller, use the latitude/longitude
    if (!PLUtil.validateString(address)) {
      address = busRoute.get("latitude") + "," + busRoute.get("longitude");
    }

    return address;
  }

  private void setPlayServicesStatus(int status) {
    // The map is reinitialized only when the status changes from unavailable to success, not on
    // every successful check.
    if (status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS) {
      initializeMap();
    }

    playServicesStatus = status;

    if (playServicesStatus != ConnectionResult.SUCCESS) {
      GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 0).show();
    }
  }

  /**
   * Indexes straight into the list parsed in onCreate, so positions in the list view match
   * positions in busRoutes.
   */
  private class BusRouteListAdapter extends RecyclerView.Adapter<BusRouteListAdapter.ViewHolder> {
    private List<Map<String, String>> rows;

    private BusRouteListAdapter(List<Map<String, String>> items) {
      rows = items;
    }

    @Override
    public int getItemCount() {
      return rows.size();
    }

    public Map<String, String> getItem(int position) {
      return rows.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_route, parent, false);

      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      Map<String, String> item = getItem(position);

      // Resource ids, not resolved values, passed to apply2LineStyle for the label line and the
      // value line.
      int primaryColor = R.color.Gray;
      int secondaryColor = android.R.color.black;
      int primaryTextSize = R.dimen.text_size_detail;
      int secondaryTextSize = R.dimen.text_size_medium;

      // Each field is set only when present. A field the route lacks is cleared.
      if (PLUtil.validateString(item.get("address")))
        holder.address.setText(item.get("address"));
      else holder.address.setText(null);
      if (PLUtil.validateString(item.get("busID")))
        holder.busNumber.setText(PLUtil.apply2LineStyle(getString(R.string.Bus), item.get("busID"), primaryColor, secondaryColor, primaryTextSize, secondaryTextSize));
      else holder.busNumber.setText(null);
      if (PLUtil.validateString(item.get("pickUpTime")))
        holder.pickupTime.setText(PLUtil.apply2LineStyle(getString(R.string.Pick_up), item.get("pickUpTime"), primaryColor, secondaryColor, primaryTextSize, secondaryTextSize));
      else holder.pickupTime.setText(null);
      if (PLUtil.validateString(item.get("dropOffTime")))
        holder.dropoffTime.setText(PLUtil.apply2LineStyle(getString(R.string.Drop_off), item.get("dropOffTime"), primaryColor, secondaryColor, primaryTextSize, secondaryTextSize));
      else holder.dropoffTime.setText(null);
      if (PLUtil.validateString(item.get("stopDescription")))
        holder.stopDescription.setText(item.get("stopDescription"));
      else holder.stopDescription.setText(null);
      if (PLUtil.validateString(item.get("routeDescription")))
        holder.routeDescription.setText(item.get("routeDescription"));
      else holder.routeDescription.setText(null);
    }

    /**
     * Looks up the row's text views once per inflated row so binding does not search the view tree
     * again.
     */
    class ViewHolder extends PLRecyclerViewHolder {
      TextView address;
      TextView busNumber;
      TextView pickupTime;
      TextView dropoffTime;
      TextView stopDescription;
      TextView routeDescription;

      public ViewHolder(View itemView) {
        super(itemView);

        address = (TextView) itemView.findViewById(R.id.address);
        busNumber = (TextView) itemView.findViewById(R.id.busNumber);
        pickupTime = (TextView) itemView.findViewById(R.id.pickupTime);
        dropoffTime = (TextView) itemView.findViewById(R.id.dropoffTime);
        stopDescription = (TextView) itemView.findViewById(R.id.stopDescription);
        routeDescription = (TextView) itemView.findViewById(R.id.routeDescription);
      }
    }
  }

  /**
   * Inflates one callout view and reuses it for every marker, changing only its address text.
   */
  private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private View infoView;

    CustomWindowAdapter() {
      infoView = getLayoutInflater().inflate(R.layout.bus_route_map_callout, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
      // Returning null keeps the default window frame and fills it with the view from
      // getInfoContents.
      return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
      Map<String, String> busRoute = markerBusRouteMap.get(marker);

      // Each row equal to this marker's route triggers a smooth scroll, so the list follows the
      // marker the user opened.
      for (int i = 0; i < listAdapter.getItemCount(); i++) {
        Map<String, String> item = listAdapter.getItem(i);

        if (item.equals(busRoute))
          listView.smoothScrollToPosition(i);
      }

      TextView address = (TextView) infoView.findViewById(R.id.address);
      address.setText(marker.getSnippet());

      return infoView;
    }
  }

  private class GeocodeAsyncTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
    /**
     * Joins lines without their line breaks, which leaves JSON intact. Reads with the platform's
     * default charset and a 1000-character buffer.
     */
    private String readStream(InputStream is) throws IOException {
      StringBuilder sb = new StringBuilder();
      BufferedReader r = new BufferedReader(new InputStreamReader(is), 1000);
      for (String line = r.readLine(); line != null; line = r.readLine()) sb.append(line);
      is.close();
      return sb.toString();
    }

    @Override
    protected List<Map<String, Object>> doInBackground(Void... unused) {
      List<Map<String, Object>> coordinates = new ArrayList<>();

      for (Map<String, String> busRoute : addressesToGeocode) {
        try {
          String address = busRoute.get("address");
          URL geocodeUrl = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(address, "utf-8") + "&sensor=false");
          HttpURLConnection urlConnection = (HttpURLConnection) geocodeUrl.openConnection();

          try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            JSONObject jsonResults = new JSONObject(readStream(in));
            JSONArray resultsArray = jsonResults.getJSONArray("results");

            // An empty result leaves that route without a marker, and the loop goes on to the next
            // route.
            if (resultsArray == null || resultsArray.length() == 0) {
              // Unable to lookup the address, maybe the address is not valid
            } else {
              // Only the first match is used, so an address with several matches is placed at the
              // first one.
              JSONObject firstResult = resultsArray.getJSONObject(0);
              JSONObject geometryJSON = firstResult.getJSONObject("geometry");
              JSONObject locationJSON = geometryJSON.getJSONObject("location");

              Map<String, Object> geocode = new HashMap<>();
              geocode.put("address", address);
              geocode.put("coordinate",
                  new LatLng(locationJSON.getDouble("lat"), locationJSON.getDouble("lng")));
              geocode.put("busRoute", busRoute);

              coordinates.add(geocode);
            }
          } catch (JSONException e) {
            // A JSON error on one route skips only that route; the finally block still closes the
            // connection.
            e.printStackTrace();
          } finally {
            urlConnection.disconnect();
          }
        } catch (IOException e) {
          e.printStackTrace();
          // A network error stops the loop and discards results already gathered. The null tells
          // onPostExecute to show the error alert instead of adding any markers.
          coordinates = null;
          break;
        }
      }

      return coordinates;
    }

    @Override
    protected void onPostExecute(List<Map<String, Object>> coordinates) {
      // There are three outcomes: null shows an alert, a list adds its markers, and a missing map
      // leaves everything unchanged.
      if (coordinates == null) {
        PLUtil.getAlertDialogBuilder(AccountBusRoutes.this)
            .setMessage("Error retrieving address coordinates from Google. Rebooting your device may solve the issue.")
            .setPositiveButton(R.string.ok, null)
            .show();
      } else if (map != null) {
        for (Map<String, Object> coordinateMap : coordinates) {
          Marker marker = map.addMarker(new MarkerOptions()
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red))
              .snippet((String) coordinateMap.get("address"))
              .position((LatLng) coordinateMap.get("coordinate")));
          markers.add(marker);
          // The route was stored as Object and is cast back to a String-to-String map, so the list
          // selection and the info window can still find it by equals.
          markerBusRouteMap.put(marker, PLUtil.typeSafeCast((Map) coordinateMap.get("busRoute"), String.class, String.class, PLUtil.TypeCheck.FIRST));
        }

        // markers now holds the routes placed in onCreate and the geocoded ones, so the fit covers
        // both.
        View mapView = supportMapFragment.getView();
        if (mapView != null) {
          mapView.post(new Runnable() {
            @Override
            public void run() {
              PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
            }
          });
        }
      }
    }
  }
}

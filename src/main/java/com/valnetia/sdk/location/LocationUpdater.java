/*
 * Obtains device locations for a LocationResultListener, either continuously or as a single fix.
 * It uses the Play services fused provider when available and Android's LocationManager otherwise.
 * startUpdates picks the backend and applies the desired accuracy from TrackingSettings; every fix
 * then passes a mock-location check before reaching the consumer, and stopUpdates removes those
 * registrations. startOnceUpdate listens for 3 s and keeps only the newest accepted fix in
 * lastLocation; timeoutTask, posted on the main-thread handler, then stops listening and hands
 * that fix over. All listeners and the timeout run on the main looper, so lastLocation is touched
 * from one thread only.
 */
package com.valnetia.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.utils.LocationUtils;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.settings.TrackingSettings;

public class LocationUpdater {

    private Context context;
    private LocationResultListener consumer;
    /**
     * Set only by requestLocationManagerUpdates, so stopUpdates skips it while no LocationManager
     * request has been made.
     */
    private LocationManager locationManager;
    /**
     * Replaced on each fused request; stopUpdates removes fusedCallback from whichever client was
     * set last.
     */
    private FusedLocationProviderClient fusedClient;
    private TrackingSettings settings;
    /**
     * Used only by the single-fix GPS path; stopOnceUpdates removes gpsOnceListener from it and
     * leaves locationListener on locationManager.
     */
    private  LocationManager gpsManager;

    //to capture initial location fix on start
    private Location lastLocation = null;
    /**
     * Separate from fusedClient, so stopping single-fix updates leaves the continuous
     * fusedCallback registered.
     */
    private FusedLocationProviderClient fusedTimedClient;
    /**
     * Runs timeoutTask on the same main looper that every location callback uses, so lastLocation
     * needs no locking.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LocationUpdater(Context context, LocationResultListener consumer) {
        this.context = context;
        this.consumer = consumer;
        // Settings are read again at each request (accuracy) and for each fix (isMock), so changes
        // take effect at the next request or fix.
        this.settings = TrackingSettings.getInstance(context);
    }


    private void setLastLocation(Location location){
        // Overwrites instead of keeping the first fix, so the timeout delivers the newest accepted
        // one.
        lastLocation=location;
    }



    /**
     * interval is in seconds and distance in metres. Without location permission no request is made and
     * nothing is reported.
     */
    private void requestFusedUpdates(int interval, int distance) {

        if (LocationUtils.hasLocationPermission(context)) {

            LocationRequest request = new LocationRequest();

            // Accuracy values with no matching case keep the request's default priority, whereas
            // requestLocationManagerUpdates falls back to GPS for them.
            switch (RoamTrackingMode.DesiredAccuracy.toEnum(settings.getDesiredAccuracy())){
                case MEDIUM:    request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);  break;
                case LOW:       request.setPriority(LocationRequest.PRIORITY_LOW_POWER);                break;
                case HIGH:      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);            break;
                default:        break;
            }

            // A positive interval sets the normal and fastest intervals to the same value and
            // ignores distance; for example, 10 becomes 10000 ms. The product is int arithmetic,
            // so any interval above 2147483 wraps.
            if (interval > 0) {
                request.setInterval(interval * 1000); // interval in milliseconds
                request.setFastestInterval(interval * 1000);
            } else {
                // A zero or negative interval asks for updates as fast as possible, filtered only
                // by distance.
                request.setInterval(0);
                request.setFastestInterval(0);
                //smallest displacement between consecutive updates in meter
                request.setSmallestDisplacement(distance);
            }

            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            // Reusing the single fusedCallback object lets stopUpdates remove this registration
            // with one call.
            fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
        }
    }

    /**
     * Each fix in a batch is checked on its own. A non-mock fix always reaches the consumer, and a
     * mock fix does only when settings.isMock() is true; otherwise an error is reported for that
     * fix.
     */
    private LocationCallback fusedCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                if ((LocationUtils.isMockLocation(context,location) && settings.isMock()) || !LocationUtils.isMockLocation(context,location)) {
                    consumer.onLocationFound(location);
                }
                else {
                    consumer.onLocationError(RoamErrors.mockLocationDetected());
                }
            }
        }
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            // Runs on every availability change without looking at locationAvailability, so it
            // also runs when location becomes available.
            LocationUtils.handleLocationDisabled(context);
        }
    };
    
    /**
     * Only stores accepted fixes for timeoutTask; unlike fusedCallback, it drops rejected mock
     * fixes without reporting an error.
     */
    private LocationCallback fusedOnceCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                if ((LocationUtils.isMockLocation(context,location) && settings.isMock()) || !LocationUtils.isMockLocation(context,location)) {
                    setLastLocation(location);
                }
            }
        }
    };
    
    /**
     * LocationManager counterpart of fusedCallback: the same mock rule, applied to one fix per
     * call.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if ((LocationUtils.isMockLocation(context,location) && settings.isMock()) || !LocationUtils.isMockLocation(context,location)) {
                consumer.onLocationFound(location);
            }
            else {
                consumer.onLocationError(RoamErrors.mockLocationDetected());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only provider loss is passed on; enable and status changes are ignored.
            LocationUtils.handleLocationDisabled(context);
        }
    };

    //Runs 3 sec after a single location request: stops it and delivers the last location received

    private Runnable timeoutTask = new Runnable() {
       @Override
       public void run() {
           // Listening stops before delivery, so no further fix can overwrite or follow the one
           // handed over.
           stopOnceUpdates();
           
           // Nothing is delivered if no fix arrived within 3 s, or if the fix has a latitude or
           // longitude of exactly 0. The fix is then forgotten, so a later request can't deliver it.
           if (lastLocation!=null && lastLocation.getLatitude()!=0 && lastLocation.getLongitude()!=0){
               consumer.onLocationFound(lastLocation);
           }
           lastLocation = null;

       }
   };

    /* gps listener to capture single location */
    private LocationListener gpsOnceListener = new LocationListener() {
             // GPS counterpart of fusedOnceCallback; unlike locationListener, it ignores loss of
             // the provider.
             @Override
          public void onLocationChanged(Location location) {
                 if ((LocationUtils.isMockLocation(context,location) && settings.isMock()) || !LocationUtils.isMockLocation(context,location)) {
                     setLastLocation(location);
                 }
         }

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {}

         @Override
         public void onProviderEnabled(String provider) {}

         @Override
         public void onProviderDisabled(String provider) {}
    };
    
    /**
     * Asks for high-accuracy fixes every second whatever the desired accuracy is, and each one
     * replaces the last. For example, if fixes arrive at 1 s and 2 s, the 2 s fix is delivered at
     * 3 s.
     */
    private void requestFusedOnceUpdate() {
        // Without permission, no timeout is posted either, so nothing is ever delivered and no
        // error is raised.
        if (LocationUtils.hasLocationPermission(context)) {
            LocationRequest req = new LocationRequest();
            req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            req.setInterval(1000); // interval is minimum in milliseconds
            req.setFastestInterval(1000);
            
            // Each call posts another timeout. If two calls come within 3 s, the first timeout
            // stops listening and delivers, and the second finds lastLocation cleared.
            handler.postDelayed(timeoutTask,3000);
            fusedTimedClient = LocationServices.getFusedLocationProviderClient(context);
            fusedTimedClient.requestLocationUpdates(req, fusedOnceCallback, Looper.getMainLooper());
        }
    }
    
    /**
     * Always uses GPS_PROVIDER, with no time or distance filter, whatever the desired accuracy.
     */
    private void requestGpsOnceUpdate(){
        if (LocationUtils.hasLocationPermission(context)) {
            handler.postDelayed(timeoutTask,3000);

            gpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsOnceListener, Looper.getMainLooper());
        }
    }

    /**
     * Stops only continuous updates; a pending single-fix request and its timeout are left as they
     * are.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
        }
    }

    /**
     * Play services availability is checked on every call. Without location permission, neither
     * branch registers anything or reports an error.
     */
    public void startUpdates(int interval, int distance) {
        if (LocationUtils.isGooglePlayServicesAvailable(context)) {
            requestFusedUpdates(interval, distance);
        } else {
            requestLocationManagerUpdates(interval, distance);
        }
    }

    /**
     * Leaves timeoutTask posted, so if called before the timeout, a fix stored so far is still
     * delivered when the timeout fires.
     */
    public void stopOnceUpdates(){
        if (gpsManager != null) {
            gpsManager.removeUpdates(gpsOnceListener);
        }
        if (fusedTimedClient != null) {
            fusedTimedClient.removeLocationUpdates(fusedOnceCallback);
        }
    }

    public void requestLocationManagerUpdates(int interval, int distance) {
        if (LocationUtils.hasLocationPermission(context)) {
           String locationProvider;
            // MEDIUM maps to the network provider, LOW to the passive provider, and HIGH or any
            // other value to GPS.
            switch (RoamTrackingMode.DesiredAccuracy.toEnum(settings.getDesiredAccuracy())){
                case MEDIUM:    locationProvider = LocationManager.NETWORK_PROVIDER; break;
                case LOW:       locationProvider = LocationManager.PASSIVE_PROVIDER; break;
                case HIGH:
                default:        locationProvider = LocationManager.GPS_PROVIDER;
            }
            
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A positive interval is time-based with no distance filter, otherwise it is
            // distance-based only. The interval * 1000 product has the same int limit as the fused
            // path.
            if (interval > 0) {
                locationManager.requestLocationUpdates(locationProvider,
                        interval * 1000, 0, locationListener, Looper.getMainLooper());
            } else {
                locationManager.requestLocationUpdates(locationProvider,
                        0, distance, locationListener,  Looper.getMainLooper());
            }
        }
    }

    /**
     * The result arrives only through consumer.onLocationFound about 3 s later, or never; a
     * missing fix or a rejected mock fix produces no error.
     */
    public void startOnceUpdate() {
        if (LocationUtils.isGooglePlayServicesAvailable(context)) {
            requestFusedOnceUpdate();
        } else {
            requestGpsOnceUpdate();
        }
    }


}

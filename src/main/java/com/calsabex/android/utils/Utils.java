/*
 * Gathers stand-alone helpers: a device-derived app id, text and title formatting, network and
 * location-provider checks, Google Play services availability with its error dialog, and a
 * place-name search. searchLocation tries the platform Geocoder first. Only when that throws an
 * I/O error does it query a JSON geocoding web service over HTTP and parse the same fields. The
 * app id is computed once and cached in a static field, and SessionData uses it for sign-out.
 */
package com.calsabex.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController;
import com.calsabex.android.model.LocationSearchResult;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.views.dialogs.ErrorDialogFragment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static String appId = null;
	/**
	 * Request code passed to the Play services error dialog so the activity's result callback can
	 * recognise its reply.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	public static String getAppId(Context context) throws UnsupportedEncodingException
	{
		if (appId == null)
		{
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// nameUUIDFromBytes gives a name-based UUID, so the same device id always maps to the
			// same app id. The result is cached, so later calls skip the lookup.
			UUID uuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"));
			appId = uuid.toString();
		}
		return appId;
	}
	
	public static String getRequestTitle(MediasController.MediasRequest request) {
        // Hashtag requests show their keyword prefixed with '#', so keyword food gives #food.
        // Every other type shows the request name.
        return request.type == MediasController.MediasRequest.RequestType.HASHTAG ? "#" + request.keyword : request.name;
    }
	
	public static String getUTF8String(String s)
	{
		try {
			// Reverses a mis-decoding: the characters are turned back into their ISO-8859-1 bytes,
			// and those bytes are read as UTF-8. Example: the two characters Ã and © become bytes
			// C3 A9, which decode to é. On failure the input is returned unchanged.
			return new String(s.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static boolean isInternetConnected(ConnectivityManager connManager) 
	{
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	public static boolean isMobileNetworkConnected(ConnectivityManager connManager)
	{
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Only the type of the active network is tested, not whether it is connected. No active
		// network gives false.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}
	
	public static boolean isLocationEnabled(LocationManager locationManager)
	{
        // Either GPS or network-based location counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public static void checkIfLocationEnabled(final Context callbackContext, LocationManager locationManager)
	{
		if (!isLocationEnabled(locationManager))
        {
			AlertDialog.Builder builder = new AlertDialog.Builder(callbackContext);
			builder.setTitle(R.string.dialog_title_gps_not_found);
			builder.setMessage(R.string.dialog_message_gps_not_found);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the system location settings so the user can turn a provider on.
					callbackContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			builder.setNegativeButton(android.R.string.no, null);
			builder.create().show();
        }
		
		// Marked as checked whether or not the dialog was shown, so callers reading
		// isLocationEnabledChecked can skip repeating the prompt.
		SessionData.setLocationEnabledChecked(true);
	}
	
	/*
     * Checks that Google Play services are available,
     * showing an error dialog otherwise
     */
    public static boolean isGooglePlayServicesConnected(Context context, FragmentActivity activity)
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS)
        {
            return true;
        }
        else
        {
        	showErrorDialog(activity, resultCode);
        }
        return false;
    }
    
    public static void showErrorDialog(FragmentActivity activity, int errorCode)
    {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);

        // getErrorDialog returns null when Play services offers no dialog for the code, and then
        // nothing is shown.
        if (errorDialog != null)
        {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(activity.getSupportFragmentManager(), "Location Updates");
        }
    }
    
    public static List<LocationSearchResult> searchLocation(String cityName, Context context)
    {
    	List<LocationSearchResult> result = new ArrayList<LocationSearchResult>();
    	Geocoder geoCoder = new Geocoder(context);
    	
    	try
    	{
    		// Asks the Geocoder for at most three matches.
    		List<Address> addresses = geoCoder.getFromLocationName(cityName, 3);
    		
    		for (Address address: addresses)
    		{
    			// Joins the first two address lines, so lines A and B give "A, B". A missing
    			// second line leaves only the first.
    			String addressString = address.getAddressLine(0) + ((address.getAddressLine(1) == null) ? "" : ", " + address.getAddressLine(1));
    			result.add(new LocationSearchResult(addressString, address.getLatitude(), address.getLongitude()));
    		}

    	}
    	catch (IOException e)
    	{
			// The Geocoder failed with an I/O error, so the place name is URL-encoded and sent to
			// the HTTP geocoding service through NetworkHelper.rewriteUrl instead. This path has
			// no three-result cap.
			e.printStackTrace();
			HttpGet httpget;
			try {
				httpget = new HttpGet(NetworkHelper.rewriteUrl("http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(cityName, "UTF-8") + "&ka&sensor=false"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return result;
			}
			
    		HttpClient client = new DefaultHttpClient();
    		HttpResponse response;
    		StringBuilder stringBuilder = new StringBuilder();
    		
    		try {
				response = client.execute(httpget);
				HttpEntity entity = response.getEntity();
				Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
				
				int b;
				// Reads the UTF-8 body one character at a time into the builder.
				while ((b = stream.read()) != -1)
				{
					stringBuilder.append((char) b);
				}
			} catch (ClientProtocolException e1) {
				
			} catch (IOException e1) {
				
			} finally {
				// Closes the connection and its stream
				client.getConnectionManager().shutdown();
			}
    		
    		// If the request or read failed, the builder is empty, the JSONObject constructor
    		// throws, and the catch leaves the result empty.
    		try {
				JSONObject jsonObject = new JSONObject(stringBuilder.toString());

				// Only a status of OK is parsed. Each result contributes its formatted address and
				// its geometry.location lat and lng.
				if (jsonObject.has("status") && jsonObject.getString("status").equals("OK"))
				{
					JSONArray resultsArray = jsonObject.getJSONArray("results");
					for (int i = 0; i < resultsArray.length(); ++i)
					{
						JSONObject addressObject = resultsArray.getJSONObject(i);
						String address = addressObject.getString("formatted_address");
						JSONObject geometryObject = addressObject.getJSONObject("geometry");
						JSONObject locationObject = geometryObject.getJSONObject("location");
						
						result.add(new LocationSearchResult(address, locationObject.getDouble("lat"), locationObject.getDouble("lng")));
					}
				}
				
			} catch (JSONException e1) {
				
				e1.printStackTrace();
			}
    	}
    	
    	return result;
    }
}

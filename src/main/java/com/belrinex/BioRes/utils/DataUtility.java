/*
 * Static helpers used across the app for hashing, colors, device and locale queries, location
 * lookup, list and array searches, date and size formatting, log checks and form validation. None
 * of the methods keep state of their own; they read shared settings through Config, Features,
 * Modules and DataSingleton. getCoordinates is asynchronous and reports back through the caller's
 * listener. The DB[] overload of checkTestOK builds an ID list and passes it to the int[]
 * overload, which does the actual log scan.
 */
package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Display;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.model.Version;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods, so callers use it without creating an instance.
 */
public class DataUtility {
	/**
	 * Returns the MD5 digest of the text's default-charset bytes as 32 lowercase hex characters,
	 * or an empty string if the runtime has no MD5 implementation.
	 */
	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte[] array = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// Masking with 0xFF turns a negative byte such as -1 into 255 before conversion,
				// so each byte yields one or two hex digits and never a sign.
				String hex = Integer.toHexString((array[i] & 0xFF));
				// Pads single-digit values so every byte takes exactly two characters, e.g. 0x0A
				// becomes "0a" rather than "a".
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Builds one resolved color value per character, in the same order as the text, via
	 * getColorResID and getColor.
	 */
	public static int[] textToColors(String text, Activity ctx) {
		int[] result = new int[text.length()];
		for(short i = 0; i < text.length(); i++) {
			result[i] = getColor( getColorResID(text.charAt(i)) , ctx);
		}
		return result;
	}
	
    /**
     * Maps a character to a color resource ID. Latin letters match in either case, the umlauts and
     * ß have their own entries, and digits and a few punctuation marks map to other color
     * resources. A space maps to the platform white and any other character to grey.
     */
    private static int getColorResID(char c) {
    	switch (c) {
    		case 'a':
    		case 'A':
    			return R.color.color0;
    		case 'b':
    		case 'B':
    			return R.color.color16;
    		case 'c':
    		case 'C':
    			return R.color.color24;
    		case 'd':
    		case 'D':
    			return R.color.color32;
    		case 'e':
    		case 'E':
    			return R.color.color40;
    		case 'f':
    		case 'F':
    			return R.color.color48;
    		case 'g':
    		case 'G':
    			return R.color.color56;
    		case 'h':
    		case 'H':
    			return R.color.color64;
    		case 'i':
    		case 'I':
    			return R.color.color72;
    		case 'j':
    		case 'J':
    			return R.color.color80;
    		case 'k':
    		case 'K':
    			return R.color.color88;
    		case 'l':
    		case 'L':
    			return R.color.color96;
    		case 'm':
    		case 'M':
    			return R.color.color104;
    		case 'n':
    		case 'N':
    			return R.color.color112;
    		case 'o':
    		case 'O':
    			return R.color.color120;
    		case 'p':
    		case 'P':
    			return R.color.color136;
    		case 'q':
    		case 'Q':
    			return R.color.color144;
    		case 'r':
    		case 'R':
    			return R.color.color152;
    		case 's':
    		case 'S':
    			return R.color.color160;
    		case 'ß':
    			return R.color.color168;
    		case 't':
    		case 'T':
    			return R.color.color176;
    		case 'u':
    		case 'U':
    			return R.color.color184;
    		case 'ü':
    		case 'Ü':
    			return R.color.color192;
    		case 'v':
    		case 'V':
    			return R.color.color200;
    		case 'w':
    		case 'W':
    			return R.color.color208;
    		case 'x':
    		case 'X':
    			return R.color.color216;
    		case 'y':
    		case 'Y':
    			return R.color.color224;
    		case 'z':
    		case 'Z':
    			return R.color.color232;
    		case ',':
    			return R.color.color240;
    		case '.':
    			return R.color.color248;
    		case '!':
    			return R.color.color256;
    		case '-':
    			return R.color.color264;
    		case '/':
    			return R.color.color272;
    		case '9':
    			return R.color.color280;
    		case '8':
    			return R.color.color288;
    		case '7':
    			return R.color.color296;
    		case '6':
    			return R.color.color304;
    		case '5':
    			return R.color.color312;
    		case '4':
    			return R.color.color320;
    		case '3':
    			return R.color.color328;
    		case '2':
    			return R.color.color336;
    		case '1':
    			return R.color.color344;
    		case '0':
    			return R.color.color352;
    		case 'ä':
    		case 'Ä':
    			return R.color.color8;
    		case 'ö':
    		case 'Ö':
    			return R.color.color128;
    		case ' ':
    			return android.R.color.white;
    		default:
    			return R.color.grey;
    	}
    }
    
    /**
     * Picks the identifier source by API level: the static serial field before O, getSerial from O
     * up to but not including Q, and the secure-settings ANDROID_ID from Q on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getDeviceID (Context ctx) {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
    		return Build.SERIAL;
    	} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
    		return Build.getSerial();
    	} else {
			return Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
    	}
    }
    
    /**
     * Reads versionName from the package info of the app's own package; if the package cannot be
     * found the version falls back to "0.0".
     */
    public static Version getAppVersion(Context ctx) {
    	Version result;
    	
    	try {
    		result = new Version(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
    	} catch (PackageManager.NameNotFoundException e) {
    		result = new Version("0.0");
    	}
    	
    	return result;
    }
    
    /**
     * Before N the configuration carries a single locale; from N on it holds a list, and the first
     * entry, the user's top preference, is used.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static String getLanguage(Context ctx) {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
    		return ctx.getResources().getConfiguration().locale.getLanguage();
    	} else {
    		return ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
    	}
    }
    
	/**
	 * Fills a Point with the default display's width (x) and height (y) in pixels.
	 */
	public static Point getScreenSize(Activity act){
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    
    /**
     * Asks the location service for one position fix and passes it to the listener. If no provider
     * is enabled, or only the network provider is on but Wi-Fi is not connected, it opens the
     * location settings screen instead and never calls the listener.
     */
    public static void getCoordinates(final LocationListener listener, final BaseActivity ctx) {
    	final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean nwEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!(gpsEnabled || nwEnabled) || (!gpsEnabled && !NetworkUtility.isWifiConnected(ctx))) {
        	Intent intent = new android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        	try {
        		ctx.startActivity(intent);
        		Toast.makeText(ctx, R.string.gps_disabled, Toast.LENGTH_LONG).show();
        	} catch (ActivityNotFoundException anfe) {
        		anfe.printStackTrace();
        		DebugUtility.logException(anfe);
        	}
        } else {
        	// The progress dialog stays up until one of the wrapper callbacks below hides it, so
        	// each path that ends the request must hide it.
        	final ProgressDialog dialog = PopupController.getProgressDialog(ctx, R.string.retrieving_coords);
        	dialog.show();
        	
            // GPS is preferred whenever it is enabled; the network provider is used only when GPS
            // is off, which the check above allows only while Wi-Fi is connected.
            if(gpsEnabled) {
            	LocationListener locationListenerGPS = new LocationListener()
                {
                    // Logs the fix, hides the dialog, then forwards the location to the caller's
                    // listener.
                    @Override
					public void onLocationChanged(Location location)
                    {
                        DebugUtility.log("GPS", "Lat: " + location.getLatitude());
                        DebugUtility.log("GPS", "Long: " + location.getLongitude());
                        
                        dialog.hide();
                        
                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onError() {
                        dialog.hide();
                        
                        listener.onError();
                    }
                };
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListenerGPS, null);
            } else {
            	LocationListener locationListener = new LocationListener()
                {
                    @Override
					public void onLocationChanged(Location location)
                    {
                        DebugUtility.log("network", "Lat: " + location.getLatitude());
                        DebugUtility.log("network", "Long: " + location.getLongitude());
                        
                        dialog.hide();

                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onError() {
                        dialog.hide();
                        
                        listener.onError();
                    }
                };
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            }
    	}
    }
    
    /**
     * Returns a display name for a checklist index. When quick send or batch send is on, the first
     * indexes get fixed names from resources; otherwise the name comes from the current user or
     * from Config, depending on Config.useIndividualCheckListNames.
     */
    public static String getCheckListAlias(byte index, Context ctx) {
    	if(Features.hasQuickSend() || Features.hasBatchSend()) {
    		switch(index) {
    		case 0:
    			return ctx.getString(R.string.checklist);
    			
    		// Inside this branch at least one feature is on, so index 1 always gets a name here:
    		// the instant list if quick send is on, otherwise the batch-send list.
    		case 1:
    			if(Features.hasQuickSend()) {
    				return ctx.getString(R.string.instantList);
    			} else if(Features.hasBatchSend()) {
    				return ctx.getString(R.string.batch_send_list);
    			}
    			
    		// Index 2 is named as the batch-send list only when batch send is on; otherwise it
    		// drops to the numbered default below.
    		case 2:
    			if(Features.hasBatchSend()) {
    				return ctx.getString(R.string.batch_send_list);
    			}
    		}
    		
    		// Numbers are shown one-based, e.g. index 3 becomes the checklist string followed by "
    		// #4".
    		return ctx.getString(R.string.checklist) + " #" + (index+1);
    	} else {
    		CheckListNameProvider provider;
    		
    		// Comparing with Boolean.TRUE treats a null setting the same as false, so a shared
    		// Config provider is used in that case.
    		if(Boolean.TRUE.equals(Config.useIndividualCheckListNames)) {
    			provider = DataSingleton.get().currentUser;
    		} else {
    			provider = new Config();
    		}
    		
    		String result = provider.getCheckListName(index);
    		
    		// An empty stored name falls back to the same numbered default, so the caller always
    		// gets a non-empty label.
    		if(result.isEmpty()) {
    			return ctx.getString(R.string.checklist) + " #" + (index+1);
    		} else {
    			return result;
    		}
    	}
    }
    
    /**
     * Resolves a color resource ID to an ARGB value, using the older Resources call before M and
     * the Context call from M on.
     */
    @TargetApi(Build.VERSION_CODES.M)
	public static int getColor(int resID, Context ctx) {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    		return ctx.getResources().getColor(resID);
    	} else {
    		return ctx.getColor(resID);
    	}
    }
    
    /**
     * Returns the first option in Modules.sendMore.options whose width and height both match
     * exactly, or null if none matches.
     */
    public static SendOptions getSendOptions(int resolutionWidth, int resolutionHeight) {
    	SendOptions result = null;
    	
    	for(SendOptions option : Modules.sendMore.options) {
    		if(option.resolutionWidth == resolutionWidth && option.resolutionHeight == resolutionHeight) {
    			result = option;
    			break;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * The app counts as a store install only when the installer package name matches a fixed
     * package name, ignoring case; a null installer, as with sideloading, gives false.
     */
    public static boolean isStoreApp(Context ctx) {
    	String storeName = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
    	
    	return storeName != null && storeName.equalsIgnoreCase("com.android.vending");
    }
    
    /**
     * Looks for the service by comparing its fully qualified class name with each running service
     * the activity manager reports.
     */
    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().compareTo(service.service.getClassName()) == 0) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Formats a user's birthday in the user's own time zone. The time of day is appended only when
     * the stored instant is not local midnight in that zone.
     */
    public static String getFormattedBirthday(User user, Context ctx) {
    	TimeZone zone = TimeZone.getTimeZone(user.getTZ_ID());
    	Date date = new Date(user.getBirthday());
    	DateFormat format = android.text.format.DateFormat.getTimeFormat(ctx.getApplicationContext());
    	format.setTimeZone(zone);
    	
    	// Offset is in seconds and is taken at the birthday instant itself, so daylight saving in
    	// effect on that date is included.
    	int offset = zone.getOffset(user.getBirthday()) / 1000;
    	
    	// birthdays without a time of day are shown as date only
    	if(user.getBirthday() > 0 && user.getBirthday() / 1000l % 86400 == (86400 - offset) % 86400) {
    		// A birthday at local midnight lies offset seconds before a UTC day boundary. For
    		// example, at UTC+1 (offset 3600), midnight is 23:00 UTC, so the seconds modulo 86400
    		// equal 82800, which is 86400 - 3600.
    		return IO_Util.formatDate(ctx, date, user.getTZ_ID());
    	} else if (user.getBirthday() < 0 && user.getBirthday() / 1000l % 86400 == (-86400 - offset) % 86400) {
    		// For timestamps before the epoch, Java's % returns a negative remainder, so the
    		// target is also computed from -86400. At UTC+1 both sides come to -3600.
    		return IO_Util.formatDate(ctx, date, user.getTZ_ID());
    	} else if (user.getBirthday() == 0 && offset == 0) {
    		// The epoch instant itself counts as date-only only in a zone whose offset at that
    		// moment is zero.
    		return IO_Util.formatDate(ctx, date, user.getTZ_ID());
    	}
        
    	return IO_Util.formatDate(ctx, date, user.getTZ_ID()) + " -- " + format.format(date);
    }
    
    /**
     * Returns the first result whose group equals the given group, or null if none matches.
     */
    public static Result getResultByGroup(Result[] results, String group) {
    	for(Result res : results) {
    		if(group.compareTo(res.getGroup()) == 0) {
    			return res;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Reverses in place by swapping mirrored pairs up to the middle; in an odd-length array the
     * middle element stays where it is.
     */
    public static void reverse(int[] array) {
    	for(int i = 0; i < array.length / 2; i++) {
    		int temp = array[i];
    		array[i] = array[array.length - i - 1];
    		array[array.length - i - 1] = temp;
    	}
    }
    
    public static void reverse(byte[] array) {
    	for(int i = 0; i < array.length / 2; i++) {
    		byte temp = array[i];
    		array[i] = array[array.length - i - 1];
    		array[array.length - i - 1] = temp;
    	}
    }
    
    /**
     * Matches on item ID only, so two different Result objects with the same ID count as a match.
     */
    public static boolean arrayListContains(ArrayList<Result> list, int ID) {
    	for(int i = 0; i < list.size(); i++) {
    		if(list.get(i).getItemID() == ID) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static boolean arrayListContains(ArrayList<String> list, String needle) {
    	for(int i = 0; i < list.size(); i++) {
    		if(list.get(i).compareTo(needle) == 0) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public static boolean arrayContains(byte needle, byte[] array) {
    	for(int i = 0; i < array.length; i++) {
    		if(array[i] == needle) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public static boolean arrayContains(int needle, int[] array) {
    	for(int i = 0; i < array.length; i++) {
    		if(array[i] == needle) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Returns the first index holding an element equal to needle, or -1 if there is none. A null
     * needle matches the first null slot instead of calling equals.
     */
    public static <T> int indexOf(T needle, T[] array) {
        for (int i = 0; i < array.length; i++) {
            if ((needle == null) ? array[i] == null : needle.equals(array[i])) {
                return i;
            }
        }

        return -1;
    }
	
	/**
	 * Adds up File.length() of each given entry as it stands; entries are not walked into.
	 */
	public static long calcTotalSize(File[] directories) {
		long sum = 0;
		
		for(File directory : directories) {
			sum += directory.length();
		}
		
		return sum;
	}
	
	/**
	 * Divides by 1024 while the value is above 1024, then rounds. For example, 1536 gives 1.5,
	 * which rounds to "2 KiB"; exactly 1024 stays "1024 Byte" because the comparison is strict.
	 */
	public static String formatFileSize(double bytes) {
		String[] units = new String[] {"Byte","KiB","MiB","GiB"};
		byte count = 0;
		
		while(count < 4 && bytes > 1024) {
			count++;
			bytes /= 1024;
		}
		
		return Math.round(bytes) + " " + units[count];
	}

	/**
	 * Expects a yyyyMMdd string: four digits of year, two of month, two of day. Only the date
	 * fields are set, so the hour, minutes, seconds and milliseconds of the current moment carry
	 * over in the default time zone.
	 */
	public static long YmdToTS(String date) {
		Calendar cal = Calendar.getInstance();
		short year = Short.parseShort(date.substring(0,4));
		byte month = Byte.parseByte(date.substring(4,6));
		byte day = Byte.parseByte(date.substring(6,8));
		cal.set(year, month - 1, day); // Calendar counts months from 0
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Uses the explicit "v" field when it is positive. Otherwise it infers the version: a first
	 * "res" item that is a String means 1, and a missing, empty or non-string "res" means 3.
	 */
	public static byte getLogEntryVersion(JSONObject entry) {
		byte version = (byte) entry.optInt("v");
		
		if(version <= 0) {
			JSONArray res = entry.optJSONArray("res");
			
			if(res == null) {
				version = 3;
			} else if (res.length() == 0) {
				version = 3;
			} else {
				final Object firstItem = res.opt(0);
				if(firstItem instanceof String) {
					version = 1;
				} else {
					version = 3;
				}
			}
		}
		
		return version;
	}

	// false if one of the DBs was already tested within the last 4 hours
	public static boolean checkTestOK(int[] dbList, String input) {
		// Scans logged tests from newest to oldest, assuming entries are in time order, and stops
		// at the first one older than 4 hours (14400000 ms). Any ID in dbList that appears in a
		// recent entry's comma-separated db_IDs gives false. Malformed JSON is logged and the
		// result is true.
		try {
			if(input != null && !input.isEmpty()) {
				final Pattern pat = Pattern.compile(",");
				Date logtime;
				Date now;
				String[] dbs;

				// Input starting with "[" is a JSON array of visits, each holding a "tests" array.
				// Any other input is decoded through IO_Util.decodeLog into a flat array of
				// entries.
				if(input.startsWith("[")) {
					JSONArray visits = new JSONArray(input);
					
					if(visits.length() == 0) return true;
					
					now = new Date();

					for(int v = visits.length()-1; v >= 0; v--) {
						final JSONArray data = visits.getJSONObject(v).getJSONArray("tests");
						
						for(int i = data.length()-1; i >= 0; i--) {
							// Stored times are in seconds and are scaled to milliseconds for the
							// comparison with now.
							logtime = new Date(data.getJSONObject(i).getLong("time")*1000);

							DebugUtility.log(now.getTime() + "-" + logtime.getTime() + "=" + (now.getTime() - logtime.getTime()));
							
							if(now.getTime() - logtime.getTime() < 14400000L) {
								DebugUtility.log(data.getJSONObject(i).getString("db_IDs"));
								dbs = pat.split(data.getJSONObject(i).getString("db_IDs"));
								
								for(byte j = 0; j < dbs.length; j++) {
									for(byte k = 0; k < dbList.length; k++) {
										// IDs are compared as decimal strings, e.g. dbList {12}
										// against db_IDs "5,12" matches at "12" and returns false.
										if((dbList[k] +"").equals(dbs[j])) {
											return false;
										}
									}
								}
							} else {
								// Setting v to -1 before the break also ends the outer loop,
								// because every older visit is older than the cut-off too.
								v = -1;
								break;
							}
						}
					}
				} else {
					JSONArray data = IO_Util.decodeLog(input);
					if(data.length() == 0) return true;
					
					now = new Date();

					for(int i = data.length()-1; i >= 0; i--) {
						logtime = new Date(data.getJSONObject(i).getLong("time")*1000);
						if(now.getTime() - logtime.getTime() < 14400000L) {
							dbs = pat.split(data.getJSONObject(i).getString("db_IDs"));
							
							for(byte j = 0; j < dbs.length; j++) {
								for(byte k = 0; k < dbList.length; k++) {
									if((dbList[k] +"").equals(dbs[j])) {
										return false;
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		
		return true;
	}
	
	/**
	 * Empty or null input returns true before the DB ID list is built; otherwise the list
	 * generated by IO_Util is checked by the int[] overload.
	 */
	public static boolean checkTestOK(DB[] db_List, TestType testType, String input) {
		if(input != null && !input.isEmpty()) {
			int[] dbList = IO_Util.generateDB_IDList(db_List, testType, (short)-1);
			
			return checkTestOK(dbList, input);
		}
		
		return true;
	}
	
	public static short countSelectedDBs(DB[] dbs) {
		short selected = 0;
		
		for(DB db : dbs) {
			if(db.isSelected()) {
				selected++;
			}
		}
		
		return selected;
	}
	
	/**
	 * True only if every ID resolves to a buyable DB; an unknown ID gives false, and an empty list
	 * gives true.
	 */
	public static boolean areDBsBuyable(int[] idList) {
		for(int ID : idList) {
			DB db = DataSingleton.get().getDBbyID(ID);
			
			if(db == null || !db.isBuyable()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * True if at least one ID resolves to a buyable DB; unknown IDs are skipped, and an empty list
	 * gives false.
	 */
	public static boolean isDBBuyable(int[] idList) {
		for(int ID : idList) {
			DB db = DataSingleton.get().getDBbyID(ID);
			if(db != null && db.isBuyable()) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Without per-day visits, the entry is usable if it is newer than 120 minutes ago. With them,
	 * it must fall on the same calendar day, month and year in the default time zone.
	 */
	public static boolean isLastEntryUsable(ExtendedLogEntry lastEntry) {
		if(!Config.saveVisitPerDay) {
			return lastEntry.getDate() > (new Date().getTime() - (1000l * 60 * 120));
		} else {
			Calendar calNow = Calendar.getInstance();
			Calendar calEntry = Calendar.getInstance();
			calEntry.setTime(new Date(lastEntry.getDate()));
			
			final byte dayEntry = (byte) calEntry.get(Calendar.DAY_OF_MONTH);
			final byte dayNow = (byte) calNow.get(Calendar.DAY_OF_MONTH);
			final byte monthEntry = (byte) calEntry.get(Calendar.MONTH);
			final byte monthNow = (byte) calNow.get(Calendar.MONTH);
			final short yearEntry = (short) calEntry.get(Calendar.YEAR);
			final short yearNow = (short) calNow.get(Calendar.YEAR);
			
			return dayNow == dayEntry && monthEntry == monthNow && yearEntry == yearNow;
		}
	}
	
	/**
	 * Maps a RepetitionJob state constant to its localized label; an unknown value is logged as an
	 * error and shown as its number.
	 */
	public static String getLabelForJobState(Context ctx, byte state) {
    	String label;
    	
    	switch(state) {
    	case RepetitionJob.JOB_PENDING:
    		label = ctx.getString(R.string.pending);
    		break;
    		
    	case RepetitionJob.JOB_DONE:
    		label = ctx.getString(R.string.job_done);
    		break;
    		
    	case RepetitionJob.JOB_CANCELLED:
    		label = ctx.getString(R.string.cancelled);
    		break;
    		
    	case RepetitionJob.JOB_SKIPPED:
    		label = ctx.getString(R.string.skipped);
    		break;
    	
    	case RepetitionJob.JOB_ABORTED:
    		label = ctx.getString(R.string.aborted);
    		break;
    		
    	case RepetitionJob.JOB_STARTED:
    		label = ctx.getString(R.string.started);
    		break;

    	default: 
    		DebugUtility.logError("Invalid enum value", "job state: " + state);
    		label = state + "";
    		break;
    	}
    	
    	return label;
    }
    
    /**
     * Builds a suffix from the job flags: 'a' when the repetition was added, 'm' when it was sent
     * immediately or the job is manual. Both give " [a,m]" and neither gives "".
     */
    public static String getFlagsForJob(RepetitionJob job, byte repIndex) {
    	StringBuilder result = new StringBuilder();

		if(job.isAdded(repIndex)) {
			result.append('a');
		}

		if(job.wasSentImmediately(repIndex) || job.isManual()) {
			if(result.length() > 0) result.append(',');

			result.append('m');
		}

		if(result.length() > 0) {
			result.insert(0, " [");
			result.append(']');
		}
		
		return result.toString();
	}
    
    /**
     * Removes the item from the given array itself and returns that same instance, so callers
     * holding the original see the change.
     */
    public static JSONArray removeJSONItem(JSONArray array, int index) {
    	array.remove(index);
    	return array;
    }
    
    /**
     * Joins with glue placed only between values, e.g. {1,2,3} with "," gives "1,2,3"; an empty
     * array gives "".
     */
    public static String join(int[] values, String glue) {
    	String res;
		if(values.length == 0) {
			res = "";
		} else {
			res = values[0] + "";
			
			for(short j = 1; j < values.length; j++) {
				res += glue + values[j];
			}
		}
		
		return res;
    }
    
    /**
     * Same as the int version but uses toString on each element, so every element must be
     * non-null.
     */
    public static String join(Object[] values, String glue) {
    	String res;
		if(values.length == 0) {
			res = "";
		} else {
			res = values[0].toString();

			for(short j = 1; j < values.length; j++) {
				res += glue + values[j].toString();
			}
		}

		return res;
    }
    
    /**
     * The separator is treated as a regular expression by String.split. Any piece that is not an
     * integer, including the single empty piece from an empty list, throws NumberFormatException.
     */
    public static int[] parseList(String list, String separator) throws NumberFormatException {
    	String[] pieces = list.split(separator);
		int[] numbers = new int[pieces.length];
		
		for(short i = 0; i < numbers.length; i++) {
			numbers[i] = Integer.parseInt(pieces[i]);
		}
		
		return numbers;
    }
    
    /**
     * Validates the user form in a fixed order and shows a message for the first failing field. It
     * returns true only when everything passes and the last name is present or not required. An
     * animal with no last name, where that is optional, gets a confirmation dialog and false;
     * isAnimalCallback runs only if OK is pressed.
     */
    public static boolean checkUserProperties(final Activity ctx, final Runnable isAnimalCallback, EditText et_first, EditText et_last, EditText et_email, EditText et_birth, EditText et_time, Spinner TZone, RadioGroup rgUserType) {
		// A user type must be chosen only when the feature supports user types; otherwise an
		// unchecked group is allowed through.
		if(rgUserType.getCheckedRadioButtonId() == -1 && Features.supportsUserTypes()) {
			Toast.makeText(ctx, R.string.please_select_type, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		User.Type type = SelectUserActivity.getUserTypeFromForm(rgUserType);
		
        // The order of the checks is: first name, then an optional email, birth date format, birth
        // time format, a time given without a date, and finally a date given without a time zone.
        if (et_first.getText().toString().trim().isEmpty()) {
        	if(type == User.Type.HUMAN) {
        		Toast.makeText(ctx, R.string.please_enter_firstname, Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(ctx, R.string.please_enter_name, Toast.LENGTH_SHORT).show();
        	}
        } else if (!et_email.getText().toString().trim().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString().trim().toLowerCase(Locale.getDefault())).matches()) {
                    Toast.makeText(ctx, R.string.please_enter_valid_email, Toast.LENGTH_SHORT).show();
            } else if (!et_birth.getText().toString().trim().isEmpty() && !et_birth.getText().toString().trim().matches("^\\d{1,4}(\\.|/|-)\\d{1,2}(\\.|/|-)\\d{1,4}$")) {
            	// A date is accepted as 1-4 digits, a separator (".", "/" or "-"), 1-2 digits,
            	// another separator and 1-4 digits; only the format is checked, not whether the
            	// date exists.
            	Toast.makeText(ctx, R.string.please_enter_valid_birthday, Toast.LENGTH_SHORT).show();
            } else if(!et_time.getText().toString().isEmpty() && (!et_time.getText().toString().matches("^[0-2]?[0-9]:[0-5][0-9]$") || et_time.getText().toString().matches("^2[4-9].*")) ) {
        		// The time must be H:MM or HH:MM with a first digit of 0-2; the second pattern
        		// rejects hours 24 to 29, so "7:05" passes and "25:00" fails. This field is not
        		// trimmed.
        		Toast.makeText(ctx, R.string.please_enter_valid_birthtime, Toast.LENGTH_SHORT).show();
            } else if(et_birth.getText().toString().isEmpty() && !et_time.getText().toString().isEmpty()) {
            	Toast.makeText(ctx, R.string.error_birthtime, Toast.LENGTH_LONG).show();
            } else if(!et_birth.getText().toString().isEmpty() && TZone.getSelectedItemPosition() == 0) {
            	// Spinner position 0 counts as no time zone chosen, which is not allowed once a
            	// birth date is entered.
            	Toast.makeText(ctx, R.string.please_select_tz, Toast.LENGTH_LONG).show();
        	} else {
                if (et_last.getText().toString().trim().isEmpty()) {
                	if(Features.isLastNameOptional() && type == User.Type.ANIMAL) {
                		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                		builder.setPositiveButton(R.string.OK, new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The callback is posted to the UI thread when the user confirms
								// saving the animal without a last name.
								ctx.runOnUiThread(isAnimalCallback);
							}
						})
                		.setNegativeButton(R.string.cancel, null)
                		.setTitle(R.string.warning)
                		.setMessage(R.string.no_lastname)
                		.show();
                	} else if(type == User.Type.HUMAN) {
                		Toast.makeText(ctx, R.string.please_enter_lastname, Toast.LENGTH_SHORT).show();
                	} else {
                		return true;
                	}
                } else {
                    return true;
                }
            }
        
        return false;
	}
}

/*
 * Reads and writes settings over two SharedPreferences stores: the private file returnPreferences
 * holds app state (the JSON item list, last item id, index, first-start flag), while the default
 * store holds the user's settings. Most getters check contains first and otherwise return a fixed
 * default, and every write uses commit, so it completes before the call returns.
 */
package com.priralor.returnapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priralor.returnapp.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Preferences {

	public static final String PREF = "returnPreferences";

	public static final String LOCLIST = "locList";
	public static final String LAST_LOCATION_ID = "last_location_item_id";
	public static final String INDEX = "index";
	/**
	 * Stored key of the first-start flag; changing the string makes isFirstStart return true again
	 * on existing installs.
	 */
	public static final String FIRSTSTART = "fiiiirstStart";

	public SharedPreferences defaltPreferences;
	public SharedPreferences appPreferences;
	public Context context;

	public Preferences(Context context){
		this.context = context;
		// Mode 0 is MODE_PRIVATE.
		this.appPreferences = context.getSharedPreferences(PREF, 0);
		this.defaltPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public final Boolean isAutoSaveLocation(){
		Boolean autoSaveLocation = false;
		if (defaltPreferences.contains(context.getString(R.string.pref_key_auto_save_location))){
			autoSaveLocation = defaltPreferences.getBoolean(context.getString(R.string.pref_key_auto_save_location), false);
		}
		return autoSaveLocation;
	}

	/**
	 * Unlike the autosave flags, deletion confirmation defaults to true when unset.
	 */
	public boolean askBeforeDeletingCurrentLocationItem(){
		boolean confirmDelete = true;
		if (defaltPreferences.contains(context.getString(R.string.pref_key_confirm_delete))){
			confirmDelete = defaltPreferences.getBoolean(context.getString(R.string.pref_key_confirm_delete), true);
		}
		return confirmDelete;
	}

/**
 * List-style settings such as btSave, mapType and navType are kept as strings, so they pass
 * through Integer.parseInt; their defaults are 2, 4 and 1.
 */
public	int btSaveType() {
		String id = "2";
		if (defaltPreferences.contains("btSave")){
			id = defaltPreferences.getString("btSave", "2");
		}
		return Integer.parseInt(id);
	}

	/**
	 * Stores an empty string rather than removing the key; getLocList then yields null, which
	 * Helper.getLocList turns into an empty list.
	 */
	public void deleteLocList() {
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putString(LOCLIST, "");
		editor.commit();
	}

	public String getAppTheme() {
		String appTheme = context.getString(R.string.pref_follow_system_value);
		if (defaltPreferences.contains(context.getString(R.string.pref_key_theme))){
			appTheme = defaltPreferences.getString(context.getString(R.string.pref_key_theme), appTheme);
		}
		return appTheme;
	}

	public int getIndex() {
		int index = 0;
		if (appPreferences.contains(INDEX)) {
			index = appPreferences.getInt(INDEX, 0);
		}
		return index;
	}

	public int getLastLocationId() {
		int lastLocationItemId = -1;
		if (appPreferences.contains(LAST_LOCATION_ID)){
			lastLocationItemId = appPreferences.getInt(LAST_LOCATION_ID, -1);
		}
		return lastLocationItemId;
	}

	/**
	 * Gson returns null for an empty string, so this gives null both when nothing was ever saved
	 * and after deleteLocList.
	 */
	public ArrayList<LocItem> getLocList() {
		String locListString = "";

		locListString = appPreferences.getString(LOCLIST, locListString);

		Type listType = new TypeToken<ArrayList<LocItem>>(){}.getType();
		Gson gson = new Gson();

		return gson.fromJson(locListString, listType);
	}

	public String getMapStyle() {
		String mapStyle = context.getString(R.string.pref_map_style_follow_theme_value);
		if (defaltPreferences.contains(context.getString(R.string.pref_key_map_style))){
			mapStyle = defaltPreferences.getString(context.getString(R.string.pref_key_map_style), mapStyle);
		}
		return mapStyle;
	}

	public int getMapType() {
		String mapType = "4";
		if (defaltPreferences.contains("mapType")){
			mapType = defaltPreferences.getString("mapType", "4");
		}
		return Integer.parseInt(mapType);
	}

	public int getMinAccuracy() {
		int minAccuracy = 10;
		if (defaltPreferences.contains(context.getString(R.string.pref_key_gps_accuracy))){
			minAccuracy = defaltPreferences.getInt(context.getString(R.string.pref_key_gps_accuracy), minAccuracy);
		}
		// The raw stored number, default 10, is mapped through Util before it is returned.
		return Util.INSTANCE.gpsAccPrefValueToCorrectValue(minAccuracy);
	}

	public int getNavType() {
		String navType = "1";
		if (defaltPreferences.contains("navType")){
			navType = defaltPreferences.getString("navType", "1");
		}
		return Integer.parseInt(navType);
	}

	public String getUnitOfLength() {
		String unitOfLength = context.getString(R.string.pref_unit_of_length_automatic_value);
		if (defaltPreferences.contains(context.getString(R.string.pref_key_unit_of_length))){
			unitOfLength = defaltPreferences.getString(context.getString(R.string.pref_key_unit_of_length), unitOfLength);
		}
		return unitOfLength;
	}

	/**
	 * Activity-recognition autosave counts only while the master autosave switch is on; with it
	 * off this returns false whatever its own setting holds.
	 */
	public Boolean isAutoSaveAcRecEnabled(){
		Boolean useAutoSaveAcRec = false;
		if (defaltPreferences.contains(context.getString(R.string.pref_key_use_activity_recognition))){
			useAutoSaveAcRec = defaltPreferences.getBoolean(context.getString(R.string.pref_key_use_activity_recognition), false);
		}
		if(isAutoSaveLocation()){
			return useAutoSaveAcRec;
		}else{
			return false;
		}
	}

	/**
	 * Same gating as isAutoSaveAcRecEnabled, for the Bluetooth-disconnect trigger.
	 */
	public Boolean isAutoSaveBtEnabled(){
		Boolean useAutoSaveBt = false;
		if (defaltPreferences.contains(context.getString(R.string.pref_key_use_bluetooth_disconnect))){
			useAutoSaveBt = defaltPreferences.getBoolean(context.getString(R.string.pref_key_use_bluetooth_disconnect), false);
		}
		if(isAutoSaveLocation()){
			return useAutoSaveBt;
		}else{
			return false;
		}
	}

	/**
	 * Reading has a side effect: the first call ever stores false, so only that call returns true
	 * and every later one returns false.
	 */
	public boolean isFirstStart() {
		boolean firstStart = appPreferences.getBoolean(FIRSTSTART, true);
		if (firstStart) {
			appPreferences.edit().putBoolean(FIRSTSTART, false).commit();
		}
		return firstStart;
	}

	/**
	 * Returns true unless confirm_delete is stored as false.
	 */
	public boolean mustShowDialog() {
		boolean confirmDelete = true;
		if (defaltPreferences.contains("confirm_delete")){
			confirmDelete = defaltPreferences.getBoolean("confirm_delete", true);
		}
		return confirmDelete;
	}

	public void saveLastLocationId(int id){
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putInt(LAST_LOCATION_ID, id);
		editor.commit();
	}

	/**
	 * Serializes the whole list with Gson and replaces the stored JSON; a null list is written as
	 * the JSON text null.
	 */
	public void saveLocList(ArrayList<LocItem> locList) {
		SharedPreferences.Editor editor = appPreferences.edit();
		Gson gson = new Gson();
		String savedLocList = gson.toJson(locList);
		editor.putString(LOCLIST, savedLocList);
		editor.commit();
	}

	public void setIndex(int index) {
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putInt(INDEX, index);
		editor.commit();
	}

	public boolean showAddress() {
		boolean showAddress = true;
		if (defaltPreferences.contains("showAddress")){
			showAddress = defaltPreferences.getBoolean("showAddress", true);
		}
		return showAddress;
	}
}

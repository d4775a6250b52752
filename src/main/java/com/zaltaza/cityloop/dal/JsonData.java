/*
 * Loads the city loop json through Gson and keeps it as a process-wide singleton. The private
 * constructor reads the copy saved in the private jsondata directory, falling back to the bundled
 * asset. The public constructor parses downloaded json and keeps it only when its version code is
 * higher. In that case it saves the file, swaps the singleton under the shared lock and dispatches
 * its messages. The line id list loads the same way, and deleting the saved file makes the next
 * load use the asset.
 */
package com.zaltaza.cityloop.dal;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zaltaza.cityloop.widgetprovider.NotificationReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class JsonData {	
	 public static final String TAG="JsonData";
	 public static final String JSONDATA_DIRECTORY = "jsondata";
	 public static final String JSONDATA_FNAME = "cityloopjson.json";
	 public static final String HEALTHBOARD_LINE_IDS_FNAME="healthboard_ids.json";
	 public static final String JSON_URL="https://data-host.example/data/cityloopjson.json";
	 
	 private static JsonData instance;
	 /**
	  * Guards creating or replacing the instance, together with the file write that goes with a
	  * replacement.
	  */
	 private static Object lock = new Object();
	 
	 private CityLoopJson cityLoopData;
	 
	public CityLoopJson getCityLoopData() {
		return cityLoopData;
	}

	public JsonData(Context c,String in) throws Exception {
	try{
		//Compare existing instance version with the json that's being passed in (if version no is higher then we use the new one)
		 JsonData existingJsonData=JsonData.getInstance(c);
		 parseJsonString(in);
		 
		 // An equal version is ignored. For example, 12 over 11 is saved and dispatched, but 11
		 // over 11 neither rewrites the file nor re-sends messages.
		 if (cityLoopData.getVersionCode()>existingJsonData.getCityLoopData().getVersionCode()){
			Log.d(TAG,"Writing new PList to application dir");
		 	synchronized(lock) {
		 		JsonData.writeToFile(c, JSONDATA_FNAME, in);
		 		instance=this;
		 	}
		 	jsonDataUpdated(c,true);
		 }
	}
	catch(Exception e){
		Log.e(TAG,"Error writing new PList file",e);
		throw e;
	}
	 
	}

	private void jsonDataUpdated(Context c,boolean isNew){
		//Dispatch notification messages
		NotificationReceiver.dispatchNotificationMessages(c,cityLoopData.getMessages());
	}
	private void parseJsonString(String in) {
		Gson gson = new GsonBuilder().create();
		cityLoopData = gson.fromJson(in, CityLoopJson.class);
		// Gson skips the constructor, so the date format must be created here.
		cityLoopData.init();
	}
	
	public static List<HealthboardLineId> loadHealthboardLineIds(Context c){
		File directory = c.getDir(JSONDATA_DIRECTORY, Context.MODE_PRIVATE);
 		File jsonFile=new File(directory,HEALTHBOARD_LINE_IDS_FNAME);
		Gson gson = new Gson();
 		// A saved file that fails to read or parse is logged, and the asset copy is used instead.
 		if (jsonFile.exists()){ //Read from app data directory
 			try {
	 			Log.d(TAG,"Reading HealthboardLineIds from application dir "+jsonFile.getAbsolutePath());
	 			Reader reader = new BufferedReader(new FileReader(jsonFile));
	 			return gson.fromJson(readerToString(reader), new TypeToken<List<HealthboardLineId>>(){}.getType());
	 		}
	 		catch(Exception e){
	 			Log.e(TAG,"Error reading existing HealthboardLineIds file from application storage dir",e);
	 		}
 		}
		try{ //Read from assets
			InputStream is=c.getAssets().open(JsonData.HEALTHBOARD_LINE_IDS_FNAME);
			Log.d(TAG,"Reading HealthboardLineIds from assets");
			
			Reader reader = new InputStreamReader(is,"UTF-8");
			return	gson.fromJson(readerToString(reader), new TypeToken<List<HealthboardLineId>>(){}.getType());
		}
		catch(Exception f){
			Log.e(TAG,"Error reading existing HealthboardLineIds file from asset dir",f);
			// A missing or unreadable asset is fatal because there is nothing left to fall back
			// to.
			throw new RuntimeException("Error reading existing HealthboardLineIds file from asset dir",f);
		}
	}
	
	
	private static JsonData instantiate(Context c){
		synchronized(lock) {
			if (instance==null){
				instance=new JsonData(c);
			}
			return instance;
		}
	}
	
	public static JsonData getInstance(Context c){
	    // This first check is unsynchronised; instantiate checks again under the lock so only one
	    // instance is built.
	    return (instance==null)?(instantiate(c)):instance;
	  }
	
	
	private JsonData (Context c){
	super();
	File directory = c.getDir(JSONDATA_DIRECTORY, Context.MODE_PRIVATE);
		File jsonFile = new File(directory,JSONDATA_FNAME);
 		if (jsonFile.exists()){ //Read from app data directory
 			try {
	 			Log.d(TAG,"Reading plist from application dir "+jsonFile.getAbsolutePath());
	 			Reader reader = new BufferedReader(new FileReader(jsonFile));
	 			parseJsonString(readerToString(reader));
	 			// Messages are dispatched on every load, not only when data is new.
	 			jsonDataUpdated(c,false);
	 			return;
	 		}
	 		catch(Exception e){
	 			Log.e(TAG,"Error reading existing PList file from application storage dir",e);
	 			//fall through to asset read...
	 		}
 		}
		try{ //Read from assets
			InputStream is=c.getAssets().open(JsonData.JSONDATA_FNAME);
			Log.d(TAG,"Reading plist from assets");
			
			Reader reader = new InputStreamReader(is,"UTF-8");
			parseJsonString(readerToString(reader));
			jsonDataUpdated(c,false);
		}
		catch(Exception f){
			Log.e(TAG,"Error reading existing PList file from asset dir",f);
			throw new RuntimeException("Error reading existing PList file from asset dir",f);
		}
		 
 
	}

	private static String readerToString(Reader in)throws Exception{
		// Reads in chunks of 65536 chars until read returns -1; a read of zero just loops again.
		final char[] buffer = new char[0x10000];
		StringBuilder out = new StringBuilder();
		try{
			int read;
			do{
				read = in.read(buffer, 0, buffer.length);
				if (read>0){
					out.append(buffer, 0, read);
				}
			} while (read>=0);
		}
		finally{
			// The reader is closed even when reading fails, so callers need not close it.
			in.close();
		}
		return out.toString();
	}
	
	public static void writeToFile(Context c,String fname,String out) throws Exception { 
		File directory = c.getDir(JSONDATA_DIRECTORY, Context.MODE_PRIVATE);
		File jsonFile = new File(directory,fname);
	    // The false argument overwrites any existing file instead of appending to it.
	    FileWriter writer = new FileWriter(jsonFile, false); 
		try{
	    writer.append(out); 
	    writer.flush();
		}
		finally{
			writer.close(); 
		}
	}
	
	public static boolean deleteJsonDataFromApplicationDir(Context c){
		File directory = c.getDir(JSONDATA_DIRECTORY, Context.MODE_PRIVATE);
		File jsonFile = new File(directory,JSONDATA_FNAME);
		
		if (jsonFile.exists()){
			// Returns false when no file existed or when deletion failed.
			return jsonFile.delete();
		}
		return false;
	}
	
	

}

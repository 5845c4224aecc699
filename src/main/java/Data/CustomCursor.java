/*
 * Puts one cursor-style API over two sources: a local SQLite Cursor, or rows fetched as JSON from
 * a server. The isRemoteData flag picks the source on every call. In remote mode, openRS and
 * execSQL post the SQL through the page holder activity. For SELECT statements, populateDataArr
 * stores each returned record as JSON text and maps column names to positions using the first
 * record's keys. moveToFirst and moveToNext then parse one stored record into currentRec, keyed by
 * column position. Set isRemoteData before openRS and keep it unchanged until close, because every
 * getter branches on it.
 */
package Data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.quadano.makeapp.MyUtils;
import com.quadano.makeapp.PageHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCursor {
	/**
	 * The local result set. openRS closes any previous one before replacing it.
	 */
	private Cursor db_rs;
	public MyUtils mutl;
	public Activity thisActivity;
	public Boolean isRemoteData=false; 
	private List<String> dataArr=new ArrayList<String>();
	private Boolean updateStat=false;
	/**
	 * Column position to text value for the record at currentPos. Only setCurrentRec rebuilds it.
	 */
	private HashMap <Integer,String> currentRec= new HashMap<Integer,String>();
	/**
	 * nameIndex and posIndex are inverse maps built from the first record's keys, e.g. keys
	 * rec_id,F_5 give 0->rec_id, 1->F_5.
	 */
	private HashMap <String,Integer> nameIndex= new HashMap<String,Integer>();
	private HashMap <Integer,String> posIndex= new HashMap<Integer,String>();
	private int currentPos=0;
	private Boolean isEof=false;
	public String svrurl="";
	public String appID="";
    /**
     * The tableID argument is not read here. In remote mode, isEof is set only when no rows came
     * back; otherwise it stays as it was until moveToFirst recomputes it.
     */
    public void openRS(String tableID,SQLiteDatabase dbConn,String sql) { 
    	if (isRemoteData){
    		retFromWeb(sql);
    	} else{
    		if (db_rs!=null) db_rs.close();
    		db_rs=dbConn.rawQuery(sql,null );
    	}
		if (isRemoteData){
    	   if (dataArr.size()==0){
    		   isEof=true;
    	   }
		}
    }
	public void execSQL(String tableID,SQLiteDatabase dbConn,String sql){
    	if (isRemoteData){
    		updateStat=false;
    		retFromWeb(sql);
    		if(updateStat){
    			// updateStat is reset just above, so this log fires only if retFromWeb sets it.
    			mutl.pLog("Update Failed:"+sql);
    		}
    	} else{
    		dbConn.execSQL(sql);
    	}
		if (isRemoteData){
    	   if (dataArr.size()==0){
    		   isEof=true;
    	   }
		}
	}
    /**
     * Remote mode holds nothing to release. Local mode needs a prior openRS, since db_rs starts
     * null.
     */
    public void close(){
    	if (!isRemoteData){
    		db_rs.close();
    	}
    }
    
    public Boolean isAfterLast(){
    	return isRemoteData? isEof:db_rs.isAfterLast();
    }
    public String getString(int idx){
    	return isRemoteData? currentRec.get(idx):db_rs.getString(idx);
    }
    public int getInt(int idx){
    	// The stored text must be a decimal integer, or Integer.valueOf throws
    	// NumberFormatException.
    	return isRemoteData? Integer.valueOf(currentRec.get(idx)):db_rs.getInt(idx);
    }
    public int getColumnIndex(String fName){
    	// Returns -1 for an unknown name, like Cursor.getColumnIndex.
    	return isRemoteData? (nameIndex.containsKey(fName)? nameIndex.get(fName):-1):db_rs.getColumnIndex(fName);
    }
    public String getColumnName(int idx){
    	return isRemoteData? posIndex.get(idx).toString():db_rs.getColumnName(idx);
    }
    public void moveToFirst(){
    	if (isRemoteData){
    		currentPos=0;
    		setCurrentRec();
    	}else{
    		db_rs.moveToFirst(); 
    	}
    }
    public void moveToNext(){
    	if (isRemoteData){
    		currentPos++;
    		setCurrentRec();
    	}else{
    		db_rs.moveToNext();
    	}
     }
    /**
     * isEof stays true unless currentPos is inside dataArr. With 3 records: moveToFirst gives pos
     * 0, and three moveToNext calls give pos 3, which is eof. Past the end, currentRec keeps the
     * last record's values.
     */
    private void setCurrentRec(){
    	isEof=true;
    	if (!(dataArr.size()==0)){
    	   if (currentPos<dataArr.size() ){
    	      isEof=false;
    	    	try{
    		         JSONObject json = new JSONObject(dataArr.get(currentPos));
    		         currentRec.clear();
    	    	     String key;
    	    	     Integer idx;
    	    	     Iterator<String> iter=json.keys();
    		         while (iter.hasNext()){
    			         key=iter.next();
    			         idx=nameIndex.get(key);
    			         currentRec.put(idx, json.getString(key));
    		         }
        	    } catch (Exception e){
    	   	       mutl.pLog("Error  setCurrentRec: "+e.getMessage());
    	     	}
    	   }
    	}
    }
    public int getColumnCount(){ 
    	return isRemoteData? posIndex.size():db_rs.getColumnCount();
    }
    /**
     * Does nothing unless the activity's class name contains PageHolder. The posted message is
     * {"params":{"header":[{"Key":"Content-Type","Value":"application/json"}],"url":svrurl,"payload":[{"Key":"parName","Value":appID},{"Key":"sql","Value":sql}]}}.
     */
    private void retFromWeb(String sql){
    	String v="";
    	if (thisActivity.getClass().getName().contains("PageHolder")){
    		 PageHolder pH=(PageHolder)thisActivity;
    		 if(pH.mutl.pHolder==null)  {
    			 mutl.pLog("no pholder");
    			 return;
    		 }
				 try{
				   	JSONArray payload = new JSONArray();
				   	JSONArray header = new JSONArray();
				    putKeyVal(header,"Content-Type","application/json");
				    putKeyVal(payload,"parName",appID);
				    putKeyVal(payload,"sql",sql);
					JSONObject params = new JSONObject();
					JSONObject m = new JSONObject();                    
					params.put("header", header);
					params.put("url", svrurl);
					params.put("payload", payload);
					m.put("params", params);  
					String message=m.toString();   
					// leave the progress bar alone if it was already showing
					Boolean noHidePbar=pH.pbar.getVisibility()==View.VISIBLE;
					if (!noHidePbar){
						pH.showHidePbar(true);
					}
					v = pH.mutl.HTTPPostNow(message);
					if (!noHidePbar){
						pH.showHidePbar(false);
					}
					// Only statements that begin with SELECT (after trim, any case) parse the
					// reply. An empty reply shows an alert and leaves the previous rows in
					// dataArr.
					if (sql.trim().toUpperCase().indexOf("SELECT")==0){
					   if (v.length()==0){
						  pH.showDalert("Network Error:","Server Unavailable",false);
					   }else{
					      // The reply must be a JSON object whose "data" field holds the records
					      // array as a string.
					      String d=new JSONObject(v).getString("data");
					      populateDataArr(d);
					   }
					}else{
						mutl.pLog("Exec SQL result:"+v);
					}
				} catch (Exception e){
				   mutl.pLog("Error retfrom web:"+e.getMessage());
				}
    	}
    }
    private void putKeyVal(JSONArray jarr,String Key,String Value){
    	try{
    		JSONObject j = new JSONObject();
    		j.put("Key", Key);
    		j.put("Value", Value);
    		jarr.put(j);
    	}catch (Exception e){
    	    mutl.pLog("Error putkeyval");	
     	}
    }
    /**
     * Everything is cleared before the checks, so empty data leaves zero rows and zero columns.
     */
    private void populateDataArr(String data){
   	  dataArr.clear();
   	  posIndex.clear();
   	  nameIndex.clear();
   	  currentRec.clear();
   	  if (data.length()==0)return;
   	  // An error text in the body shows an alert and leaves no rows.
   	  if (data.indexOf("HTTP Post Error")>=0) {
		 PageHolder pH=(PageHolder)thisActivity;
   		 pH.showDalert("Network Error","Cannot Connect to Server",false);
   	  }else{
   	    if (!data.equals("[]")){
   	       try{
   		      JSONArray dArr = new JSONArray(data);
   		      String key;
   		      Integer idx;
   		      JSONObject rec=dArr.getJSONObject(0);
   		      for (int i=0;i<dArr.length();i++){
   			      rec=dArr.getJSONObject(i);
   			      Iterator<String> iter=rec.keys();
   			      // Columns come only from the first record, so keys that appear only in later
   			      // records get no position.
   			      if (posIndex.size()==0){
   			    	  while (iter.hasNext()){
   				          key=iter.next();
   				          idx=posIndex.size();
   		   			      posIndex.put(idx,key);
   				          nameIndex.put(key,idx);
   			    	    }
   			       }
   		      	   dataArr.add(rec.toString());
   		        }
   	  	     }catch (Exception e){
   	             mutl.pLog("Error populateDataArr: "+e.getMessage());	
   		     }
   	      }
   	   }
      }
}

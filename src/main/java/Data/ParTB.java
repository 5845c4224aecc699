/*
 * Gives one form data access tied to one data file (dataPath) and one form id. It decides whether
 * each table is read from the shared core database, the form's own data file, another .makeapp
 * file named in table settings, or a remote server. Every query runs through the single shared
 * CustomCursor db_rs, and retValueString/retValueInt read its current row. Each open therefore
 * replaces the previous result set. getSysParams creates the settings table DT_1026 when it is
 * missing, and checkCore brings tables and columns up to the core schema when the stored version
 * F_133 is below the app's coreVersion. Settings rows are cached per activity in the PageHolder's
 * parSettings and tableSettings maps.
 */
package Data;

import Mappers.TableSMap;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dictionaries.DBConnDict;
import com.quadano.makeapp.BackProcess;
import com.quadano.makeapp.MakeApp;
import com.quadano.makeapp.MyUtils;
import com.quadano.makeapp.PageHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParTB{
	 public  CustomCursor db_rs=new CustomCursor();   
	 /**
	  * getFromCore and getFromData steer getDBConn depending on formID, and forceData overrides
	  * them. These flags persist across calls once set.
	  */
	 public Boolean getFromCore=false;
	 public Boolean getFromData=false;
	 public Boolean forceData=false;
	 private MyUtils mutl=new MyUtils();
	 private Boolean isMakeApp=false;
	 /**
	  * The leading and trailing commas make contains(","+id+",") match whole table numbers only.
	  * For example, ",1006," matches, but "100" matches nothing.
	  */
	 private String coreOnly =",1006,1007,1009,1015,1018,1019,1020,1021,1022,1023,1024,1027,1028,1033,1034,";
	 private String dataPath;
	 private String formID;
	 private Activity thisActivity; 
	 private DBConnDict dbConnDict;
	 private int coreVersion;
	 public BackProcess bpE;
	/**
	 * Every path except the core key is registered in dbConnDict, and its settings are preloaded.
	 * For the core key, db_rs keeps no activity and no utils reference.
	 */
	public ParTB(Activity act, String dbPath,String form_id){
			dataPath=dbPath;
			formID=form_id;
			thisActivity=act;
			MakeApp mApp=((MakeApp)thisActivity.getApplicationContext());
		    dbConnDict=mApp.dbConnDict; 
		    coreVersion=mApp.coreVersion;
		    bpE=mApp.bpE;
		    if (!dbPath.equals(mutl.dbCoreKey)){ 
		    	dbConnDict.addToDict(dbPath,"" ); 
		    	db_rs.thisActivity=thisActivity;
		    	db_rs.mutl=mutl;
		    	checkSettings(dbPath);
		    } 
	         
	}
	  /**
	   * Returns the first DT_1026 row as JSON text (column to value) and caches it in
	   * pH.parSettings by parName. Values of 100 characters or more are left out, and an empty
	   * table gives "" for every column. Activities other than PageHolder get "".
	   */
	  private String checkSettings(String parName){
			   String rV="";
			   if (thisActivity.getClass().getName().contains("PageHolder")){
			     PageHolder pH=(PageHolder)thisActivity;
				 if (!pH.parSettings.containsKey(parName)){
				   SQLiteDatabase ccData=(SQLiteDatabase) dbConnDict.getFromDict(parName);
			       String sql="Select * from DT_1026";
			       try {
			   	     db_rs.openRS("DT_1026",ccData, sql);
			       }catch (Exception e){
			    	 return rV; // no settings table yet: getSysParams makes it
			       }
			       db_rs.moveToFirst();
			   	   int c=db_rs.getColumnCount();
			   	   String f;
			   	   String v;
			   	   JSONObject rec=new JSONObject();
			       for(int i=0;i<c;i++){
			    	    f=db_rs.getColumnName(i);
				        v=db_rs.isAfterLast()?null:db_rs.getString (i);
				        if (v==null) v="";
				        if (v.length()<100){
				        	try {
				        		rec.put(f, v);
				        	}catch (Exception e){
				        		
				        	}
				        }
				   }
			       rV=rec.toString();
			       pH.parSettings.put(parName,rV);
			       // db_rs is closed only on the uncached path. The cached branch never touches
			       // it.
			       db_rs.close();
			       return rV;
				 } else{
					 rV=pH.parSettings.get(parName);
				 }
			   }
			return rV;
		}

	/**
	 * Reads F_133 from db_rs's current row, so it must run while db_rs still holds DT_1026 as
	 * getSysParams leaves it. ccCoreTB uses its own cursors, so the table loop over db_rs is not
	 * disturbed.
	 */
	private void checkCore(){ // check if need to update core version
		int cValue=0;
 		if (!db_rs.isAfterLast()){
 	      int columnIndex = db_rs.getColumnIndex("F_133");
 	      if (columnIndex>=0){
 	    	  cValue=retValueInt("F_133");
	      }
 		}
 		if (cValue<coreVersion){
 			mutl.pLog("Checking Core");
		   	SQLiteDatabase ccData=(SQLiteDatabase) dbConnDict.getFromDict(dataPath);
    	   	SQLiteDatabase ccCore=(SQLiteDatabase) dbConnDict.getFromDict(mutl.dbCoreKey);    	  
    	  	String sql="SELECT name FROM sqlite_master WHERE type='table' AND name like 'DT_%'";
			db_rs.openRS("DT_1026",ccCore, sql);
			db_rs.moveToFirst();
			String qL;
			while (!db_rs.isAfterLast()) {
				 // substring(3) drops the "DT_" prefix: "DT_3005" becomes "3005".
				 qL=retValueString("name").substring(3);
				 ccCoreTB(qL,ccData,ccCore); // compare and update data table
				 db_rs.moveToNext(); 
			} 
			sql="Select * from DT_1026";
		    db_rs.openRS("DT_1026",ccData, sql);
		    if (db_rs.isAfterLast()){
		    	// For a path ending in "/x/shop.makeapp", the new row stores F_106 as 'shop'. When
		    	// the table already has rows, the update sets the version on all of them.
		    	String filename=dataPath.substring(dataPath.lastIndexOf("/")+1);
		    	sql="Insert into DT_1026 (rec_id,F_133,F_106) values(1," +coreVersion+",'"+filename.replace(".makeapp","")+"')";
		    }else{
		    	sql="Update DT_1026 set  F_133="+coreVersion;
		    }
		    ccData.execSQL(sql); // set the new table version
		    
 		}
	}
	/**
	 * Returns "1002" unless DT_1026 exists and has a row, in which case it returns F_110. After
	 * make1026, db_rs is on the new empty table, so checkCore reads version 0, upgrades, and
	 * inserts the first row. forceData stays true for later calls.
	 */
	public String getSysParams(){
	 String retValue="1002";
	 forceData=true;
	 SQLiteDatabase dbConn=getDBConn("1026",false);
   	 String sql="SELECT name FROM sqlite_master WHERE type='table' AND upper(name)='DT_1026'";
	 db_rs.openRS("DT_1026",dbConn, sql);
	 db_rs.moveToFirst();
   	 if (!db_rs.isAfterLast()) {
 	   db_rs.openRS("DT_1026",dbConn, "Select * from DT_1026");
 	   db_rs.moveToFirst();
       if (!db_rs.isAfterLast()) {
	      retValue=retValueString ("F_110");
        }
 	  }else{
 		make1026();
 	  }
 	 checkCore();
	 db_rs.close(); 
	 refreshBP(dbConn);
	 return retValue;
  }
     
  /**
   * Rebuilds bpE.BPCollection: entries for other parnames are kept, this dataPath's entries are
   * dropped, and one entry is added per DT_1035 row in F_149 order. Entries that fail to read are
   * skipped silently.
   */
  public void refreshBP(SQLiteDatabase dbConnSource){  // retrieve the BPs from this Par and add it to the collection
	  SQLiteDatabase dbConn=dbConnSource;
	  if (dbConn==null) dbConn=getDBConn("1026",false);
	  JSONArray BPC= new JSONArray();  //retain all the other BPs
      db_rs.openRS("DT_1035",dbConn, "Select * from DT_1035 order by F_149");
      JSONObject j;
  	  for (int i=0;i<bpE.BPCollection.length();i++){
    	 try{
    	   j=bpE.BPCollection.getJSONObject(i);
    	   if (!j.getString("parname").equals(dataPath)){
    	      BPC.put(j);  
    	   }
    	 }catch (Exception e){
    	   
    	 }
    	}
 	  db_rs.moveToFirst();
 	  while (!db_rs.isAfterLast()) {
 		j=new JSONObject();
 		try {
 			j.put("parname",dataPath);
 			j.put("rec_id",RecID());
 			j.put("type", retValueInt("F_145"));
 			j.put("param", retValueString("F_150"));
 			j.put("formid", retValueString("F_165"));
 			BPC.put(j);
 		} catch (Exception e){
 			
 		}
 		db_rs.moveToNext();
 	  }
 	bpE.BPCollection=BPC;
   } 
   /**
    * Reads F_133 from the core's DT_1026. getFromCore remains true afterwards.
    */
   public int getCoreVersion(){
     getFromCore=true;
     forceData=false;
	 SQLiteDatabase dbConn=getDBConn("1026",true);
   	 db_rs.openRS("DT_1035",dbConn, "Select * from DT_1026");
     db_rs.moveToFirst();
     int retValue=retValueInt ("F_133");
     db_rs.close();
     return retValue;
   }
   /**
    * Copies the core DT_1026 column names, all typed text, into the data file. Columns
    * rec_id,F_110 give "CREATE TABLE DT_1026 (rec_id text ,F_110 text )". The flags are switched
    * so that rawSql targets the data file. The table is then reopened so db_rs sits on it.
    */
   private void make1026(){
	   mutl.pLog("Make 1026");
	   getFromCore=true;
	   forceData=false;
 	   SQLiteDatabase dbConn=getDBConn("1026",true);
 	   db_rs.openRS("DT_1035",dbConn, "Select * from DT_1026");
	   db_rs.moveToFirst();
	   String fStr="";
	   for(int i=0;i<db_rs.getColumnCount();i++){
		   fStr=fStr+","+db_rs.getColumnName(i)+ " text ";
	   }
	   String sql="CREATE TABLE DT_1026 ("+fStr.substring(1)+")";
	   getFromCore=false;
	   forceData=true;
	   rawSql("DT_1026",sql,false);
	   db_rs.openRS("DT_1035",getDBConn("1026",false), "Select * from DT_1026");
	   db_rs.moveToFirst();
	   
   }
	public void DBClose() { 
	  db_rs.close();
	}
	public String retValueString(String field_name) {
		  int columnIndex = db_rs.getColumnIndex(field_name.trim());
		  String result=db_rs.getString(columnIndex);
	      if (result==null) result="";
		  return result;
	}
	public Integer retValueInt(String field_name) {
		  int columnIndex = db_rs.getColumnIndex(field_name.trim());
		  Integer result=db_rs.getInt(columnIndex); 
		  if (result==null)  result=0;
		  return result;
	}
	/**
	 * Returns 0 when there is no current row.
	 */
	public Integer RecID(){
		Integer retValue=0;
  	    if (!db_rs.isAfterLast()){
  	      retValue=retValueInt("rec_id"); 
  	    }
  	    return retValue;
	}
	/**
	 * subSelect adds extra result columns. The where clause is used only if its trimmed text is
	 * longer than 2 characters and is not "''''". When the order text contains DESC or ASC, the
	 * whole text is uppercased: "f_5 desc" becomes "F_5  COLLATE NOCASE DESC ".
	 */
	public void openByWhere(String tableID,String whereStatement,String subSelect,String order) {
		if(subSelect.length()>0){subSelect=","+subSelect;}
		String sql="Select *"+subSelect+" from "+tableID;
		if (whereStatement.trim().length()>2 && !whereStatement.trim().equals("''''")){sql="Select *"+subSelect+" from "+tableID+" where "+whereStatement;}
		if (order.length()>2){
			String s;
			if (order.toUpperCase().contains("DESC")){
			  s=order.toUpperCase().replace("DESC","")+" COLLATE NOCASE DESC ";	
			}else if (order.toUpperCase().contains("ASC")){
				s=order.toUpperCase().replace("ASC","")+" COLLATE NOCASE ASC ";	
			}else{
				s=order+" COLLATE NOCASE ASC ";
			}
			sql=sql+" order by "+ s;
		}
		openDB(tableID,sql,false);
	}
	 /**
	  * Gives the highest rec_id, not a row count. An empty table yields one NULL row, which reads
	  * as 0 locally.
	  */
	 public Integer getRecCount(String tableID){
		Integer retValue =0;
		String sql="Select max(rec_id) as latestRec from "+tableID; 
		openDB(tableID,sql,false);
		if (db_rs.isAfterLast()){
			retValue=0;
		}else{
			retValue=retValueInt("latestRec");
		}
		return retValue;
	 }

	 /**
	  * Uses the same routing as openDB but executes without a result set. Exceptions are logged
	  * and swallowed.
	  */
	 public void rawSql(String tableID,String sql,Boolean forceCore){
			SQLiteDatabase dbConn=getDBConn(tableID,forceCore);  
			try {
				db_rs.isRemoteData=false;
				TableSMap rStat=handleRemoteMakeApp(tableID,sql);
				  if (rStat!=null){
					 dbConn=(SQLiteDatabase) dbConnDict.getFromDict(rStat.FilePath);
					 sql=rStat.newSql;
				  }else{
					tryRemote(tableID);
				  }
				  db_rs.execSQL(tableID,dbConn,sql);
			} catch (Exception e2) { 
			  mutl.pLog("rawSql check Error:"+e2.getLocalizedMessage());
			} 
	 } 
	 /**
	  * Applies only to table numbers of 3000 and above. For those, settings field F_169 chooses
	  * the mode: "remoteall" makes every table remote, "remotetable" uses the table's DT_1001
	  * type, and any other value stays local. The url (F_170) and appID (F_167) are copied only
	  * when non-empty; otherwise db_rs keeps its earlier values.
	  */
	 private void tryRemote(String tableID){
		 isMakeApp=false; 
 		 if (Integer.valueOf(tableID.replace("DT_",""))>=3000 ){
 			String st=checkSettings( dataPath);
 			if (st.length()!=0){
 				String remStat=mutl.getJsonFieldString("tryRemote:", st, "F_169");
				if (!(remStat.length()==0||remStat.equals("none")) ){
 				   if (remStat.equals("remoteall")){
 					    db_rs.isRemoteData=true;
			       }
 				   if (remStat.equals("remotetable")){
 					    TableSMap tStat=checkInRemoteTables(tableID);
 					    db_rs.isRemoteData=tStat.DataType.equals("REMOTE");
 				   }
 				   if (db_rs.isRemoteData){
 					  String url=mutl.getJsonFieldString("tryRemote:", st, "F_170");
 					  if (url.length()!=0){
 					     db_rs.svrurl=url;
 					     String appID=  mutl.getJsonFieldString("tryRemote:", st, "F_167");
 					     if (appID.length()!=0){
 					           db_rs.appID=appID;
 					     }
 					  }
 				   }
	            }
 			} 
 		 }
	 }
	 /**
	  * Looks up the DT_1001 row whose rec_id is the table number: F_171 is the type (uppercased),
	  * F_172 the file path, F_173 the target table id. Hits are cached under "dataPath-tableID";
	  * misses are not cached. This replaces db_rs's result set.
	  */
	 public TableSMap checkInRemoteTables(String tableID){
 		PageHolder pH;
 		TableSMap rV=new TableSMap();
 	   if (thisActivity.getClass().getName().contains("PageHolder")){
 		   pH=(PageHolder)thisActivity;
		   String k=dataPath+"-"+tableID;
		   if (pH.tableSettings.containsKey(k)){
				rV=pH.tableSettings.get(k);
		    }else{
 		   
 		   // ACCESS TABLE DT_1001 - check if table is remote, get the filepath and tableID of the remote table
 		   SQLiteDatabase ccData=(SQLiteDatabase) dbConnDict.getFromDict(dataPath);
 		   String sql="Select * from DT_1001 where rec_id="+tableID.replace("DT_","");
		   db_rs.openRS("DT_1001",ccData, sql);
		   db_rs.moveToFirst(); 
		   if (!db_rs.isAfterLast()){
		      rV.DataType=retValueString("F_171").toUpperCase();
		      rV.FilePath=retValueString("F_172");
		      rV.tableID=retValueString("F_173");
		      pH.tableSettings.put(k, rV);
		   }
		 }
		
 	   }
		return rV;
 	 }
	 /**
	  * For DT_1002, the table is taken from the SQL text after " F_3": "...where F_3=3005" gives
	  * "DT_3005". A result is returned only for type MAKEAPP with a non-empty path. A bare name
	  * becomes mutl.parPath+name+".makeapp", and the table reference in the SQL is swapped for the
	  * target id.
	  */
	 private TableSMap  handleRemoteMakeApp(String tableID,String sql){
		  TableSMap rStat=null;
		  String tempTBID=tableID;
		  int f=sql.indexOf(" F_3");
		  if (f>1 && tableID.equals("DT_1002")){
		        tempTBID= sql.substring(f).replace(" F_3","");
			   	tempTBID="DT_"+ tempTBID.replace("=","")
			   	                          .trim();
		  } 
			  rStat=checkInRemoteTables(tempTBID);
			  if (!rStat.DataType.equals("MAKEAPP")){ 
				   rStat=null;
			  } else {
				  if (rStat.FilePath.length()==0){
					  rStat=null;
				  }else{
					if (!rStat.FilePath.contains("/")){
						rStat.FilePath=mutl.parPath+rStat.FilePath+".makeapp";
					}
					if (tableID.equals("DT_1002")){
						rStat.newSql=sql.replace(tempTBID.replace("DT_",""),rStat.tableID);
					}else{	
			           rStat.newSql=sql.replace(tableID,"DT_"+rStat.tableID);
					}
				    dbConnDict.addToDict(rStat.FilePath,"" );
				  }
			  }  
		  
		  return rStat;
 	 }
	 /**
	  * On failure, handleErr may create the missing table, followed by one retry. moveToFirst runs
	  * in every case.
	  */
	 public void openDB(String tableID,String sql,Boolean forceCore) {
		SQLiteDatabase dbConn=getDBConn(tableID,forceCore); 
		try {
		  db_rs.isRemoteData=false;
	      TableSMap rStat=handleRemoteMakeApp(tableID,sql);
		  if (rStat!=null){
			 dbConn=(SQLiteDatabase) dbConnDict.getFromDict(rStat.FilePath);
			 sql=rStat.newSql;
		  }else{
		    tryRemote(tableID);
		   }
		  db_rs.openRS(tableID,dbConn, sql);
		} catch (Exception e2) {
	      mutl.pLog("openDB  Error"+e2.getLocalizedMessage());
	      String err= e2.getLocalizedMessage();
	      if (handleErr(err,dbConn,tableID,sql))
	        db_rs.openRS(tableID,dbConn, sql);
		} 
		db_rs.moveToFirst();
		
	 } 
	 /**
	  * With default flags, formID 1500 reads from core and formID 2500 reads from the data file.
	  * forceCore overrides both, and forceData, checked last, overrides forceCore. A coreOnly
	  * table sets getFromCore, and it stays set. formID must be numeric.
	  */
	 private SQLiteDatabase getDBConn(String table_ID,Boolean forceCore ){
			String tableID=table_ID.replace("DT_",""); 
			SQLiteDatabase dbConn;
			String parName;
			if (coreOnly.contains(","+tableID+",")){
				getFromCore=true;
				getFromData=false;
			}
		 	if (Integer.valueOf(formID)>2000){
		 		   if (getFromCore){
		 			  parName=mutl.dbCoreKey;
		 		   }else{
		 			  parName=dataPath;
		 		   }
	    	   }else{
	    		   if (getFromData){
	    			   parName=dataPath;
	    		   }else{
	    			   parName=mutl.dbCoreKey;
	    		   }
	    	   }
	    	   if (forceCore){
	    		   parName=mutl.dbCoreKey;
	    	   }
	    	   if (forceData){
	    		   parName=dataPath;
	    	   }
        		   dbConn= (SQLiteDatabase) dbConnDict.getFromDict(parName) ;
			return dbConn;
		}
	private String getColValue(Cursor rs,String colName){
		
		int columnIndex = rs.getColumnIndex(colName);
		String result=rs.getString(columnIndex);
	    return result;
	}
	/**
	 * "where 1=0" returns column metadata without any rows. Each core column missing from the data
	 * file is added as text, and failures are ignored. Columns are only ever added, never dropped.
	 */
	private void compareTB(String tableID,SQLiteDatabase ccData,SQLiteDatabase ccCore){
		String sql="Select * from DT_"+tableID+" where 1=0";
		Cursor cc_rs_data=ccData.rawQuery(sql,null );
		Cursor cc_rs_core=ccCore.rawQuery(sql,null );
   	    int c=cc_rs_core.getColumnCount();
   	    String colName;
		 for (int i=0;i<c;i++){
		    	colName=cc_rs_core.getColumnName(i);
		    	int dataI=cc_rs_data.getColumnIndex(colName);
		    	if (dataI<0){
		    		mutl.pLog("Modified : "+tableID+" Add Column:"+colName);
		    		sql="Alter Table DT_"+tableID+" ADD COLUMN "+ colName +" text";
		    		try {
		    		  ccData.execSQL(sql);			
		    		} catch (Exception e2) {
					}
		    	}
		    }
		 cc_rs_data.close();
		 cc_rs_core.close();
	}
	/**
	 * Skipped for core-only tables and for the systemcore.makeapp file. A table absent from the
	 * data file is created from the core's own CREATE statement.
	 */
	private void ccCoreTB(String tableID,SQLiteDatabase ccData,SQLiteDatabase ccCore){ 
	   if (!(coreOnly.contains(","+tableID+",") || (dataPath.contains("systemcore.makeapp")))){
	     String sql="SELECT name,sql FROM sqlite_master WHERE type='table' AND name='DT_"+tableID+"'";
	     Cursor cc_rs_data=ccData.rawQuery(sql,null );
	     Cursor cc_rs_core=ccCore.rawQuery(sql,null );
	     cc_rs_data.moveToFirst();
	     cc_rs_core.moveToFirst();
		 if (cc_rs_data.isAfterLast()){
		    sql=getColValue(cc_rs_core,"sql");
		    mutl.pLog("Created Core Table: "+tableID);
		    ccData.execSQL(sql);
		 } else{
			compareTB(tableID,ccData,ccCore);
		 }
		 cc_rs_data.close();
		 cc_rs_core.close();
	   }
	}
	/**
	 * Returns true, asking for a retry, only when the error is "no such table" for this very
	 * table, the core has that table, and the connection is not the core itself.
	 */
	private Boolean handleErr(String err,SQLiteDatabase dbConn,String tableID,String sql) {
		if (err.contains("no such table")){ // made from the core's copy, where the core has it
			SQLiteDatabase ccCore=(SQLiteDatabase) dbConnDict.getFromDict(mutl.dbCoreKey);
			String id=tableID.replace("DT_","");
			Cursor c=ccCore.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",new String[]{"DT_"+id});
			boolean inCore=c.moveToFirst();
			c.close();
			if (inCore && dbConn!=ccCore && err.contains("no such table: DT_"+id)){
				ccCoreTB(id,dbConn,ccCore);
				return true;
			}
	 	}
		return	false;
	}
	
	public Boolean isFieldInRS(String field_name){
		int columnIndex = db_rs.getColumnIndex(field_name);
		mutl.pLog("index:"+columnIndex);
		 if (columnIndex >=0){
			  return true;
		 }else{
		   return false;
		 }
	}
   
}

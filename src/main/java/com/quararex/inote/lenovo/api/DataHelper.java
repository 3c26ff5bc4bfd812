/*
 * Creates and opens the local SQLite database that holds categories, notes, attachments and tags,
 * and hands out readable or writable handles to it. Each DataHelper wraps one nested open helper
 * built from the given context. On first open that helper creates all four tables and an index.
 * When the stored schema version is lower than the one declared here, it runs a set of schema
 * changes that only add columns or tables.
 */
package com.quararex.inote.lenovo.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper {    
	private static final String DATABASE_NAME = "snda_maiku_v2.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * file with a lower stored version is opened.
     */
    private static final int DATABASE_VERSION = 9;
    public static String CATEGORY_TABLE= "categories";
    public static String NOTE_TABLE = "notes";
    public static String ATTACH_TABLE="attachs";
    public static String TAG_TABLE = "tags";
    
   
    
    /**
     * Handles are not cached here. Each getter call delegates to this helper, which keeps its own
     * open database.
     */
    private OpenHelper openHelper;
    
    public DataHelper(Context _context)
    {
    	openHelper = new OpenHelper(_context);
    }
    
    /**
     * SQLiteOpenHelper opens or creates the file on first use and runs onCreate or onUpgrade
     * before returning. If the disk cannot be written, the platform may return a read-only handle
     * instead.
     */
    public SQLiteDatabase getReadOnlyDb()
    {
    	return openHelper.getReadableDatabase();
    }
    
    public SQLiteDatabase getWriteableDb()
    {
    	return openHelper.getWritableDatabase();
    }
    
    private static class OpenHelper extends SQLiteOpenHelper 
    {       
        public OpenHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {        	 
        	// The table names are concatenated in at run time, so these statements use whatever
        	// the public static name fields hold when onCreate runs.
        	db.execSQL("CREATE TABLE " + CATEGORY_TABLE + 
        			" (_id INTEGER PRIMARY KEY, rid varchar(100), uid varchar(100), " + 
        			" name varchar(100), accessLevel INTEGER, ndefault INTEGER, count INTEGER," +
        			"version varchar(100),isDelete INTEGER DEFAULT 0,isFinish INTEGER DEFAULT 0,isUpdate INTEGER DEFAULT 0,p_id INTEGER)");
        	
        	
        	db.execSQL("CREATE TABLE " + NOTE_TABLE + 
        			" (_id INTEGER PRIMARY KEY, rid varchar(100), uid varchar(100), title varchar(200), updateTime datetime," +
        			"createTime datetime, tags varchar(100),sourceUrl varchar(300) NULL,mkimportance varchar(20) NULL,cate_id INTEGER," +
        			"version varchar(100),isDelete INTEGER DEFAULT 0,isFinish INTEGER DEFAULT 0,isUpdate INTEGER DEFAULT 0," +
        			"password varchar(100),passwordHint varchar(100),encrypted INTEGER DEFAULT 0,checksum varchar(100) NULL," +
        			"content TEXT,lastviewtime datetime)");
        	
        	// Indexes notes.tags so that queries filtering or sorting notes by that column can
        	// avoid a full table scan.
        	db.execSQL("CREATE INDEX tag_index on notes(tags)"); 
        	
        			 
        	db.execSQL("CREATE TABLE " + ATTACH_TABLE + 
        			" (_id INTEGER PRIMARY KEY, rid varchar(100),uid varchar(100), note_id INTEGER, filename varchar(100),filepath varchar(100)," +
        			"filesize INTEGER,filetype INTEGER DEFAULT 0,uploadTime datetime,version varchar(100) ,isDelete INTEGER DEFAULT 0," +
        			"isFinish INTEGER DEFAULT 0,isUpdate INTEGER DEFAULT 0,operate INTEGER DEFAULT 0)");
        	
        	db.execSQL("CREATE TABLE " + TAG_TABLE + 
        			" (_id INTEGER PRIMARY KEY,color varchar(100),name varchar(100),uid varchar(100))");
        	
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	// Every step runs whatever oldVersion is. Each statement has its own try, so a failing
        	// one is ignored and the rest still run. For example, adding checksum to a notes table
        	// that already has it throws, is caught, and the next ALTER proceeds. No step drops a
        	// table or column, so existing rows are kept.
        	try {
	        	db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD checksum varchar(100) NULL");
        	} catch (Exception e) {        		
        	}
        	
        	try {
	        	db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD sourceUrl varchar(300) NULL");
        	} catch (Exception e) {  
        	}
        	try {
        		db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD mkimportance varchar(20) NULL");
	        } catch (Exception e) {        		
	        }
        	try {
	        	db.execSQL("CREATE TABLE " + TAG_TABLE + 
	        			" (_id INTEGER PRIMARY KEY,color varchar(100),name varchar(100),uid varchar(100))");
        	} catch (Exception e) {        		
        	}
        	try {
        		db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD lastviewtime datetime");
	        } catch (Exception e) {        		
	        }	        
	        try {
	        	db.execSQL("ALTER TABLE " + ATTACH_TABLE + " ADD operate INTEGER DEFAULT 0");
	        } catch (Exception e) {        		
	        }
        }
    }
}

/*
 * Wraps an SQLiteDatabase opened through DatabaseHelper. Each constructor picks a database name,
 * path and version, then initDB builds the helper, initializes the database file and opens a
 * writable database. The query and write methods first call openDbIfClosed, so they reopen a
 * database that closeDB closed. Cursors returned by executeQuery and getAllEntries belong to the
 * caller, who must close them.
 */
package com.dradato.baselibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.dradato.utils.FileUtils;
import com.dradato.utils.Utils;

public class DBProcessor
{

	public static final int DB_MMR = 0;
	public static final int DB_MMR_EXTRA = 1;
	private int currDBType ;
	public DatabaseHelper myDbHelper ;
	private boolean shouldCopyDBToSDCard = true;
	private Context mContext = null;

	public SQLiteDatabase myDb = null ;
	private String currDBName;
	private String dbFullPath;

	/**
	 * Only DB_MMR_EXTRA sets a name and path, and it lowers the version from 13 to 4.
	 */
	public DBProcessor(Context _context, int _currentDBType)
	{

		mContext = _context;
		shouldCopyDBToSDCard = true;
		int version = 13;

		if(_currentDBType == DB_MMR_EXTRA) {
			currDBName = "PapertrellExtras.sqlite";
			dbFullPath = FileUtils.getSDCardPathWithoutChecksumOf("PapertrellExtras.sqlite");
			version = 4;
		}

		initDB(_currentDBType, version);
	}
	
	/**
	 * Opens an arbitrary database file by name and full path, treated as the extras type with
	 * version 4.
	 */
	public DBProcessor(Context _context, String dbName, String dbFullPath)
	{
		mContext = _context;
		currDBName = dbName;
		this.dbFullPath = dbFullPath;
		shouldCopyDBToSDCard = true;
		int version = 4;
		initDB(DB_MMR_EXTRA, version);
	}

	private void initDB(int _currentDBType, int version)
	{
		// An earlier helper is closed first so that re-initializing does not leave it open.
		if(myDbHelper != null)
		{
			myDbHelper.close();
			myDbHelper = null;
		}

		Utils.Logd("db processer", "db processer: initializing db :" + currDBName + " path:"+ dbFullPath);

		if (_currentDBType != DB_MMR) {
			myDbHelper = new DatabaseHelper(mContext, currDBName, dbFullPath, shouldCopyDBToSDCard, version);
		}
		
		// Failures are only printed, so myDb can stay null after construction.
		try
		{
			myDbHelper.initializeDataBase();
			myDb = myDbHelper.getWritableDatabase() ;

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void closeDB()
	{
		if( myDb != null )
			if( myDb.isOpen() ) {
				myDb.close();
			}
	}

	/**
	 * Reopens through openDataBase when myDb is null or closed. Errors are swallowed, so myDb may
	 * still be null or closed afterwards.
	 */
	public void openDbIfClosed()
	{
		try
		{
			if( myDb == null )
			{
				myDb = myDbHelper.openDataBase();
			}

			if( !myDb.isOpen() )
			{
				myDb = myDbHelper.openDataBase();
			}
		}
		catch( Exception _e )
		{

		}
	}

	/**
	 * Returns true only when execSQL completes. If reopening left myDb null, it falls back to
	 * getWritableDatabase.
	 */
	public boolean executeDBManagement(String _strSQL)
	{
		boolean bRet = false;

		try
		{
			openDbIfClosed();
			if(myDb == null)
				myDb = myDbHelper.getWritableDatabase();
			myDb.execSQL(_strSQL);
			bRet = true;
		}
		catch(Exception _e)
		{
			_e.printStackTrace();
			Utils.Logv("devlog_ff05_test", "devlog_ff05_test " + _e.getMessage());
		}
		return bRet;
	}

	/**
	 * Returns null when the query fails. SQLiteDatabase.releaseMemory runs in the finally block
	 * whether or not the query succeeds.
	 */
	public Cursor executeQuery(String _strSQL)
	{
		Cursor cursor = null;
		openDbIfClosed();

		try
		{
			cursor  = myDb.rawQuery(_strSQL, null);
		}
		catch(Exception _e)
		{
			Utils.Logv("devlog" , "Alarm_receivercatch" + _e);
			_e.printStackTrace();
		}
		finally
		{	
			Utils.Logv("devlog", "Alarm_receiverfinally");
			SQLiteDatabase.releaseMemory();
		}

		return cursor;
	}
	
	public SQLiteDatabase getDatabaseObject()
	{
		return myDb;
	}

	/**
	 * The first argument is used as the table name, and the null selection returns every row with
	 * the given columns.
	 */
	public Cursor getAllEntries( String _strSQL,  String[] _field)
	{
		openDbIfClosed();
		Cursor myCursor = null ; 
		myCursor =  myDb.query(_strSQL,
				_field, null, null, null, null, null);
		return myCursor;
	}

	/**
	 * Returns the new row id, or -1 on a constraint violation or an illegal state. Other
	 * SQLExceptions propagate to the caller.
	 */
	public long insert( String table, String nullColumnHack, ContentValues values)
	{
		long i_Id = -1;
		try
		{
			openDbIfClosed();
			i_Id = myDb.insertOrThrow( table, nullColumnHack, values);
			
		}
		catch(SQLiteConstraintException _e)
		{
			return -1;
		}
		catch(IllegalStateException _e)
		{
			return -1;
		}

		return i_Id;
	}

	/**
	 * The where clause is passed without bind arguments, and a null clause deletes every row.
	 * Returns true only when at least one row was removed.
	 */
	public boolean delete( String table, String whereClause)
	{
		openDbIfClosed();
		int i_Delete = myDb.delete( table, whereClause, null);
		if( i_Delete > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * As with delete, a null where clause updates every row, and the result is true only when at
	 * least one row changed.
	 */
	public boolean update( String table, ContentValues values, String whereClause)
	{
		openDbIfClosed();
		int i_Update = myDb.update( table, values, whereClause, null);
		if( i_Update>0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}

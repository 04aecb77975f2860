/*
 * Stores keyed values in the record store named "DangbeiSdkOrders" through one shared adapter, and
 * the caller picks the record id for each value. Every read or write opens the store, which
 * rebuilds it from config, and closes it afterwards, which writes the count and sizes back. Each
 * record holds the key as a writeUTF string, then the value: another UTF string, a 4-byte length
 * with raw bytes, or a 4-byte int. Failures inside a call are printed and turned into null, -1 or
 * a default. Calls that need the store throw a NullPointerException if it never opened.
 */
package com.tordedex.tv.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class DangbeiRmsAdapter
{
	private DangbeiRecordStore db;
	private String dbName;
	private String searchKey = null;
	/**
	 * True between a successful openDB and closeDB; openDb and closeDb check it so the store is
	 * not opened or closed twice.
	 */
	private boolean stateOpen = false;
	private static DangbeiRmsAdapter rms = new DangbeiRmsAdapter("DangbeiSdkOrders");
	
	public DangbeiRmsAdapter (String db_name)
	{
		this.dbName = db_name;
	}
	
	public static DangbeiRmsAdapter getInstance()
	{
		return rms;
	}
	
	private void openDb()
	{
		if (dbName != null && !stateOpen) 
		{
			openDB();
		}
	}

	private void closeDb()
	{
		if (stateOpen) {
			closeDB();
		}
	}

	public void openDB()
	{
		try {
			db = DangbeiRecordStore.openRecordStore(dbName, true);
			// Set only after openRecordStore returns. A failure is swallowed and leaves db as it
			// was, which is null before any successful open.
			stateOpen = true;
		} catch (Exception ex) {
		}
	}

	public void closeDB()
	{
		try {
			// Closing is what saves the in-memory count and sizes; changes made since the open are
			// lost without it.
			db.closeRecordStore();
			stateOpen = false;
		} catch (Exception ex) {
		}
	}

	public int getNumRecords() {
		int numRecords = -1;
		openDb();
		try {
			numRecords = db.getNumRecords();
		} catch (Exception ex) {
		}
		closeDb();
		return numRecords;
	}
	
	public int getUsedSize() {
		int size = -1;
		openDb();
		try {
			size = db.getSize();
		} catch (Exception ex) {
		}
		closeDb();
		return size;
	}

	public int getSizeAvailable() {
		openDb();
		closeDb();
		// Reports -1 in every case; the open and close only rewrite config.
		return -1;
	}
	
	/**
	 * 获得当前的数据库表名
	 */
	public String getDbName() 
	{
		String name = null;
		
		try
		{
			// Uses the store from the last open. Before any open, db is null, the exception is
			// swallowed and null is returned.
			name = db.getName();
		}
		catch (Exception ex) 
		{
		}
		
		return name;
	}

	/**
	 * 列出当前数据库中所有表名
	 */
	public static String[] getAllDbNames() {
		return DangbeiRecordStore.listRecordStores();
	}

	/**
	 * 删除指定的数据库表
	 * @param dbName 数据库表名
	 */
	public static void deleteDB(String dbName)
	{
		try
		{
			DangbeiRecordStore.deleteRecordStore(dbName);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * 向数据库中存放字符串
	 * @param key 键值
	 * @param value 字符串值
	 * @param id 对应的record id
	 */
	public void put(String key, String value,int id) 
	{
		openDb();
		searchKey = key;
		if (value == null || db == null)
		{
			throw null;
		}

		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);
			// Example: key "a" with value "bc" encodes as 00 01 61 00 02 62 63, seven bytes. A
			// string over 65535 encoded bytes makes writeUTF throw; that is printed and nothing is
			// stored.
			das.writeUTF(key);
			das.writeUTF(value);
			byte[] byteArray = bas.toByteArray();
			// A missing or empty record goes to addRecord, which raises the count. A non-empty
			// record is overwritten by setRecord, and the count stays the same.
			if (db.getRecord(id) == null) 
				db.addRecord(byteArray, 0, byteArray.length, id);
			else if(db.getRecord(id).length==0)
				db.addRecord(byteArray, 0, byteArray.length, id);
			else
			{
				db.setRecord(id, byteArray, 0, byteArray.length);
			}
			das.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		closeDb();
	}

	/**
	 * 向数据库中存放二进制数据
	 * @param key 键值
	 * @param value 二进制数据
	 * @param id 对应的record id
	 */
	public void put(String key, byte[] value,int id) 
	{
		openDb();
		searchKey = key;
		if (value == null || db == null)
		{
			throw null;
		}

		try 
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);
			das.writeUTF(key);
			// The length prefix lets getByteArray size its array: key "k" (3 bytes) with a 2-byte
			// value makes 3 + 4 + 2 = 9 bytes.
			das.writeInt(value.length);
			das.write(value, 0, value.length);

			byte[] byteArray = bas.toByteArray();
			if (db.getRecord(id) == null)
			{
				db.addRecord(byteArray, 0, byteArray.length, id);
			}
			else if(db.getRecord(id).length==0)
			{
				db.addRecord(byteArray, 0, byteArray.length, id);
			}
			else 
			{
				db.setRecord(id, byteArray, 0, byteArray.length);
			}
			das.close();
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		closeDb();
	}

	/**
	 * 向数据库中存放int值
	 * @param key 键值
	 * @param value int值
	 * @param id 对应的record id
	 */
	public void put(String key, int value,int id)
	{
		openDb();
		searchKey = key;
		if (db == null)
		{
			throw null;
		}

		try {

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);
			das.writeUTF(key);
			das.writeInt(value);
			byte[] byteArray = bas.toByteArray();
			if (db.getRecord(id) == null) 
			{
				db.addRecord(byteArray, 0, byteArray.length,id);
			}
			else if(db.getRecord(id).length==0)
			{
				db.addRecord(byteArray, 0, byteArray.length, id);
			}
			else
			{
				db.setRecord(id, byteArray, 0, byteArray.length);
			}
			das.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		closeDb();
	}

	/**
	 * 获取数据库中的字符串值
	 * @param key 键值
	 * @param id 对应的record id
	 */
	public String getString(String key,int id)
	{
		openDb();
		searchKey = key;
		if (db == null) {
			throw null;
		}
		String result = null;
		try {
			int numRecords = db.getNumRecords();
			if (numRecords > 0) {
				// The key argument is not compared with the stored key, which is skipped before
				// the value is read. For a missing record getRecord gives null, the stream
				// constructor throws, and null is returned.
				byte[] byteArray = db.getRecord(id);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteArray));
				dis.readUTF();
				result = dis.readUTF();
				dis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		closeDb();
		return result;
	}

	/**
	 * 获取数据库中二进制数据
	 * @param key 键值
	 * @param id 对应的record id
	 */
	public byte[] getByteArray(String key,int id)
	{
		openDb();
		searchKey = key;
		if (db == null) {
			throw null;
		}
		byte[] byteArray = null;
		try 
		{
			int numRecords = db.getNumRecords();
			if (numRecords > 0) 
			{
				byteArray = db.getRecord(id);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(byteArray));
				dis.readUTF();
				// If the record ends early, the loop stops at end of stream and the remaining
				// array bytes stay zero.
				int arraySize = dis.readInt();
				byteArray = new byte[arraySize];
				int total = 0;
				while (total < arraySize) {
					int bytesRead = dis.read(byteArray, total, arraySize
							- total);
					if (bytesRead != -1) {
						total += bytesRead;
					} else {
						break;
					}
				}
				dis.close();
			}
		} catch (Exception ex) 
		{
			ex.printStackTrace();
			byteArray = null;
		}

		closeDb();
		return byteArray;
	}

	/**
	 * 获取数据库中指定范围的二进制数据
	 * @param key 键值
	 * @param offset 跳过的字节数
	 * @param length 读取的字节数
	 * @param id 对应的record id
	 */
	public byte[] getByteArray(String key, int offset, int length,int id)
	{
		openDb();
		searchKey = key;
		if (db == null) {
			throw null;
		}
		byte[] byteArray = null;
		try 
		{
			int numRecords = db.getNumRecords();
			if (numRecords > 0) 
			{
				byteArray = db.getRecord(id);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(byteArray));
				dis.readUTF();
				// The length prefix is skipped, then offset value bytes. Offset 2 with length 3
				// returns value bytes 2 to 4, zero-filled past the end of the record.
				dis.readInt();
				dis.skip(offset);
				byteArray = new byte[length];
				int total = 0;
				while (total < length) {
					int bytesRead = dis.read(byteArray, total, length
							- total);
					if (bytesRead != -1) {
						total += bytesRead;
					} else {
						break;
					}
				}
				dis.close();
			}
		} catch (Exception ex) 
		{
			ex.printStackTrace();
			byteArray = null;
		}

		closeDb();
		return byteArray;
	}





	/**
	 * 获取数据库中的int值
	 * @param key 键值
	 * @param defaultValue 在不存在的时候，系统返回的值
	 * @param id 对应的record id
	 */
	public int getDefaultInt(String key, int defaultValue,int id) 
	{
		openDb();
		searchKey = key;
		if (db == null) {
			throw null;
		}
		// defaultValue is returned when the store is empty or the record cannot be read, as with a
		// missing id.
		int result = defaultValue;
		try {
			int numRecords = db.getNumRecords();
			if (numRecords > 0) {
				byte[] byteArray = db.getRecord(id);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(byteArray));
				dis.readUTF();
				result = dis.readInt();
				dis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		closeDb();
		return result;
	}

	/**
	 * 获取数据库中的int值
	 * @param key 键值
	 * @param id 对应的record id
	 */
	public int getInt(String key,int id) 
	{
		return getDefaultInt(key, 0, id);
	}


	/**
	 * 删除数据库中指定的record
	 * @param id 被删除的record id
	 */
	public void remove(int id) 
	{
		openDb();
		if (db == null)
		{
			throw null;
		}
		try
		{
			int numRecords = db.getNumRecords();
			if (numRecords > 0)
			{
				// deleteRecord moves every later record down one id, so ids that callers hold for
				// those records shift by one.
				db.deleteRecord(id);
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		closeDb();
	}

	/**
	 * 删除数据库中所有的数据
	 */
	public void removeAll() 
	{
		openDb();
		if (db == null) 
		{
			throw null;
		}
		try 
		{
			// The whole folder is removed, so closeDb writes nothing because config is gone, and
			// the next open creates an empty store.
			DangbeiRecordStore.deleteRecordStore(dbName);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		closeDb();
	}

	/**
	 * 比较Key值，看看和当前的key是否一致
	 */
	public boolean matches(byte[] data)
	{
		boolean result = false;

		if (searchKey != null)
		{
			try 
			{
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));
				// Only the leading UTF key is read; data that does not start with one is printed
				// and gives false.
				String theKey = dis.readUTF();
				result = searchKey.equals(theKey);
				dis.close();
			} catch (Exception ex) {
				System.err.println(ex);
			}
		}

		return result;
	}
}

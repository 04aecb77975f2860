/*
 * Keeps numbered byte records as files in a private app folder, one folder per store, named from
 * "rms_" plus the store name. Record n lives in file "r<n>", with ids from 1. A "config" file
 * holds the last-modified time, the record count and one size per record. openRecordStore builds
 * the object from config. Adding, setting and deleting change record files at once but change the
 * count and sizes only in memory, so closeRecordStore must run to write them back.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

class DangbeiRecordStore {
	private String recordName = "";
	private File mFile = null;
	/**
	 * Byte length of each record in order; element i belongs to record id i + 1, and getSize sums
	 * them.
	 */
	private Vector<Integer> size = new Vector<Integer>();
	private int recordNum = 0;
	private int curId;
	private long lastModifiedTime = 0;

	private DangbeiRecordStore() {
	}

	public String getName() {
		return recordName;
	}

	public int getNextRecordID() {
		// Example: a store read from disk has curId 0, so with 3 records this gives (0 + 1) % 3 =
		// 1, and with 1 record it gives 0.
		return recordNum == 0 ? 1 : (curId + 1) % recordNum;
	}

	public int getNumRecords() {
		return recordNum;
	}

	public void closeRecordStore() {
		FileOutputStream os = null;
		File file = new File(mFile, "config");
		// Config is rewritten only when it already exists, so after the folder is deleted nothing
		// is recreated. The layout is the one openRecordStore reads: long time, int count, then
		// one int per size.
		try {
			if (file.exists()) {
				os = new FileOutputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeLong(lastModifiedTime);
				dos.writeInt(recordNum);
				for (int i = 0; i < size.size(); i++)
					dos.writeInt(size.elementAt(i));
				os.write(bos.toByteArray());
				os.close();
				bos.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteRecordStore(String recordName) {
		File file = TVSDKClient.rmsActivity.getDir("rms_" + recordName, Activity.MODE_PRIVATE);
		if (file.exists()) {
			String subFiles[] = file.list();
			for (int i = 0; i < subFiles.length; i++) {
				File deleteF = new File(file, subFiles[i]);
				deleteF.delete();
			}
			file.delete();
		}
	}

	public void deleteRecord(int recordId) {
		// Later records move down one id to keep ids gapless. With 3 records, deleting id 2
		// removes r2 and renames r3 to r2, and the size at index 1 is removed to match.
		new File(mFile, "r" + Integer.toString(recordId)).delete();
		for (int i = recordId + 1; i <= recordNum; i++) {
			File fr = new File(mFile, "r" + Integer.toString(i - 1));
			new File(mFile, "r" + Integer.toString(i)).renameTo(fr);
		}
		size.remove(recordId - 1);

		lastModifiedTime = System.currentTimeMillis();
		recordNum--;
	}

	/**
	 * The names of the stores: the folders named as getDir names "rms_<name>", beside one made
	 * and deleted again to learn that name.
	 */
	public static String[] listRecordStores() {
		File probe = TVSDKClient.rmsActivity.getDir("rms_", Activity.MODE_PRIVATE);
		String prefix = probe.getName();
		probe.delete();
		Vector<String> names = new Vector<String>();
		// Example: if the probe folder is named P, a sibling folder P + "orders" yields "orders".
		// The probe name itself is skipped because it is no longer than the prefix.
		for (String name : probe.getParentFile().list()) {
			if (name.startsWith(prefix) && name.length() > prefix.length()) {
				names.add(name.substring(prefix.length()));
			}
		}
		return names.toArray(new String[0]);
	}

	public int addRecord(byte data[], int off, int numBytes, int id) {
		if (off < 0 || off > data.length || numBytes < 0
				|| numBytes > data.length)
			throw new IndexOutOfBoundsException();
		FileOutputStream os = null;
		// The caller chooses the id. An existing file with that id is truncated and overwritten.
		// The return value is the new record count, not the id; a failed write leaves it as it was.
		File file = new File(mFile, "r" + Integer.toString(id));
		try {

			file.createNewFile();
			os = new FileOutputStream(file);
			os.write(data, off, numBytes);
			os.close();
			// The size is appended, so it lines up with index id - 1 only when records are added
			// as ids 1, 2, 3 in turn.
			size.add(numBytes);
			recordNum++;
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException E) {
			Log.e("addRecord", E.toString());
		}
		return recordNum;
	}

	public byte[] getRecord(int recordId) {
		byte data[] = null;
		File file = new File(mFile, "r" + Integer.toString(recordId));
		if (file.exists()) {
			FileInputStream is;
			try {
				is = new FileInputStream(file);
				// The array is sized from available() and filled by a single read. A missing file
				// gives null and an empty file an empty array.
				data = new byte[is.available()];
				is.read(data);
				is.close();
			} catch (FileNotFoundException E) {
				Log.e("getRecord", E.toString());
			} catch (IOException E) {
				Log.e("getRecord", E.toString());
			}
		}

		return data;
	}

	public int getRecord(int recordId, byte buffer[], int offset) {
		int sizeF = 0;
		// Ids outside 1..count return 0 without reading. Otherwise one read fills at most the
		// space after offset, and the number of bytes read is returned.
		if (recordId <= 0 || recordId > recordNum)
			return sizeF;

		File file = new File(mFile, "r" + Integer.toString(recordId));
		if (file.exists()) {
			FileInputStream is;
			try {
				is = new FileInputStream(file);
				sizeF = is.read(buffer, offset, buffer.length - offset);
				is.close();
			} catch (FileNotFoundException E) {
				Log.e("getRecord", E.toString());
			} catch (IOException E) {
				Log.e("getRecord", E.toString());
			}
		}

		return sizeF;
	}

	public int getRecordSize(int recordId) {
		int sizeT = size.size();
		if (recordId <= 0 || recordId > sizeT)
			return 0;
		return size.elementAt(recordId - 1);

	}

	public int getSize() {
		int f = 0;
		for (int i = 0, count = size.size(); i < count; i++)
			f = f + size.elementAt(i);
		return f;
	}

	public void setRecord(int recordId, byte data[], int offset, int numBytes) {
		if (offset < 0 || offset > data.length || numBytes < 0
				|| numBytes > data.length) {
			throw new IndexOutOfBoundsException();
		}
		File file = new File(mFile, "r" + Integer.toString(recordId));
		try {
			// Only existing records are overwritten; a missing file ends in the logged
			// FileNotFoundException, with size and time unchanged.
			if (!file.exists())
				throw new FileNotFoundException();
			FileOutputStream os = new FileOutputStream(file);
			os.write(data, offset, numBytes);
			os.close();
			System.out.println("numBytes:" + numBytes + "|" + recordId);
			if (recordId > 0)
				size.set(recordId - 1, numBytes);
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static DangbeiRecordStore openRecordStore(String recordStoreName,
			boolean allowNew) {
		DangbeiRecordStore dataRs = new DangbeiRecordStore();
		dataRs.mFile = TVSDKClient.rmsActivity.getDir("rms_" + recordStoreName,
				Activity.MODE_PRIVATE);
		String subFiles[] = dataRs.mFile.list();
		// getDir has just created the folder if it was missing, so an empty folder means a new
		// store.
		if (subFiles.length == 0) { // non-existant record store

			if (!allowNew) {
				// Without allowNew, the folder just made is removed again, and throw null raises a
				// NullPointerException.
				dataRs.mFile.delete();
				Log.w("openRecordStore", "the RecordStore named"
						+ recordStoreName + "doesn't exist");
				throw null;
			}
			// create a new record store
			File file = new File(dataRs.mFile, "config");
			dataRs.recordName = recordStoreName;
			dataRs.recordNum = 0;
			dataRs.curId = -1;
			dataRs.lastModifiedTime = System.currentTimeMillis();
			FileOutputStream os;
			try {
				file.createNewFile();
				os = new FileOutputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeLong(dataRs.lastModifiedTime);
				dos.writeInt(dataRs.recordNum);
				dos.writeInt(0);
				os.write(bos.toByteArray());
				os.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			dataRs.recordName = recordStoreName;
			dataRs.curId = 0;

			File file = new File(dataRs.mFile, "config");
			if (file.exists()) {
				FileInputStream is;
				try {
					is = new FileInputStream(file);
					byte data[] = new byte[is.available()];
					is.read(data);
					is.close();
					ByteArrayInputStream bis = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bis);
					dataRs.lastModifiedTime = dis.readLong();
					dataRs.recordNum = dis.readInt();
					// Reads exactly count sizes in order. A shorter config ends in a logged
					// EOFException, which keeps the sizes read so far.
					for (int i = 0; i < dataRs.recordNum; i++) {
						int si = dis.readInt();
						dataRs.size.addElement(si);
					}
					bis.close();
				} catch (FileNotFoundException e) {
					Log.e("OpenRecordStore", e.toString());
				} catch (IOException e) {
					Log.e("OpenRecordStore", e.toString());
				}
			}
		}
		return dataRs;

	}
}

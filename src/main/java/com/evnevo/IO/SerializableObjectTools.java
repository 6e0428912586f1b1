package com.evnevo.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects in files by Java serialization: one file per key, named directory + key +
 * extension.
 */
public class SerializableObjectTools {

	protected String strDir;
	protected String strExt;

	/** @param strDir the directory, ending with a slash */
	public SerializableObjectTools(String strDir, String strExt) {
		this.strDir = strDir;
		this.strExt = strExt;
	}

	public String getExt() {
		return strExt;
	}

	/** @return the stored object, or null when there is none or it cannot be read */
	public Object getObjectQuiet(String strKey) throws ClassNotFoundException {
		File fle = new File(strDir + strKey + strExt);
		if (!fle.isFile()) return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fle)));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Stores the object under the key; null removes what is stored. */
	public void saveObject(Object obj, String strKey) throws IOException {
		File fle = new File(strDir + strKey + strExt);
		if (obj == null) {
			fle.delete();
			return;
		}
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fle)));
		try {
			oos.writeObject(obj);
		} finally {
			oos.close();
		}
	}
}

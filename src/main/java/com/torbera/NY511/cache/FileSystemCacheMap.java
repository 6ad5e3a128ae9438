/*
 * Stores each value as a Java-serialized file, named by the key's toString, in a subdirectory of
 * the app cache directory, and optionally wraps the streams in cipher streams built from the
 * device id. Each Map operation except getModificationTime and removeNoGet first calls
 * checkAndFix. That call re-creates a vanished directory, and when the directory still can't be
 * used the operation returns false, null or an empty result. keySet lists the nonempty files, and
 * size, isEmpty and values are built on it. put sets the file's modification time from
 * AccessInfoCacheItem values so getModificationTime can report it. readObject rebuilds the
 * transient crypto object and name matcher after deserialization.
 */
package com.torbera.NY511.cache;

import android.content.Context;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.mpCrypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/*
 * CLASS TO ACT AS A FILE SERIALIZE-BASED MAP
 */
public class FileSystemCacheMap<K, V extends Serializable> implements Map<String, V>, Serializable {
    private static final long serialVersionUID = 1491827696313247054L;
    private static final char myPathSeperator = '/'; // probably don't need to
                                                     // dynamically resolve this

    private File myDir;
    /**
     * Set once in the constructor and serialized, so readObject knows whether to rebuild myCrypto;
     * get and put use cipher streams only when this is true and myCrypto is non-null.
     */
    private final boolean myIsEncrypt;
    /**
     * Transient, so it is recreated in the constructor and in readObject, and only when encryption
     * is on; otherwise it stays null.
     */
    private transient mpCrypto myCrypto;
    /**
     * One shared matcher whose target name containsKey overwrites on each call; the methods that
     * use it are synchronized, so concurrent lookups can't overwrite each other's target.
     */
    private transient ExactFileNameMatcher myFNFilter;
    /**
     * Name of the subdirectory under the app cache dir; for example a base of "events" gives
     * <cacheDir>/events.
     */
    private final String myDirBase;

    /**
     * Passing this to File.list turns containsKey into an exact-name lookup that matches zero or
     * one directory entries.
     */
    private class ExactFileNameMatcher implements FilenameFilter, Serializable {
        private static final long serialVersionUID = -5128529865104272994L;
        private String fileName;

        public ExactFileNameMatcher(String input) {
            fileName = input;
        }

        @Override
        public boolean accept(File dir, String name) {
            // A null target matches nothing, so the lookup then reports the key as absent.
            return fileName != null && fileName.equals(name);
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * The matcher starts with dirBase as its target, but containsKey replaces it before every
     * lookup.
     */
    public FileSystemCacheMap(String dirBase, boolean isEncrypt) {
        this.myDirBase = dirBase;
        this.myFNFilter = new ExactFileNameMatcher(dirBase);
        myIsEncrypt = isEncrypt;
        Context myContext = AppController.getAppContext();
        myCrypto = null;
        if (myIsEncrypt) {
            myCrypto = new mpCrypto(Device
                    .getInstance().getDeviceId());
        }
        setupMyDir(myContext);
    }

    private void setupMyDir(Context context) {
        File cacheDir = context.getCacheDir();
        // The path is joined by hand with '/', so a dirBase containing '/' makes mkdirs create
        // nested directories.
        String dirname = cacheDir.getPath() + myPathSeperator + myDirBase;
        File dirToUse;
        try {
            dirToUse = new File(dirname);
            dirToUse.mkdirs(); // ignore return value, (if it's created great,
                               // if it exists use it)
        } catch (Exception e) {
            PyxisLog.e("Pyxis", e.getMessage());
            PyxisLog.e("Pyxis", "Error creating / updating:" + dirname
                    + " falling back to cacheBase");
            dirToUse = cacheDir;
        }
        myDir = dirToUse;
    }

    /**
     * A directory can exist and still be unreadable or unwritable, so all five checks are needed
     * before files are touched.
     */
    private boolean stateIsOk() {
        return myDir != null && myDir.exists() && myDir.isDirectory()
                && myDir.canRead() && myDir.canWrite();
    }

    /**
     * Setup is rerun only when the directory is missing; a directory that exists but lacks
     * permissions is left as it is, so the final check fails and callers give up.
     */
    private boolean tryFixState() {
        if (myDir == null || !myDir.exists()) {
            PyxisLog.w("Pyxis",
                    "Persistant Cache in invalid state, attempting to recover");
            Context myContext = AppController.getAppContext();
            setupMyDir(myContext);
        }
        return stateIsOk();
    }

    /**
     * myDir comes back from the stream only as a path, so mkdirs re-creates the folder; the crypto
     * object is rebuilt from the current device id rather than read from the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject(); // this restores whatever variables get
                                // serialized
        // need to re init state; transient objects aren't restored
        // in particular dir & crypto engines & filename matcher
        myDir.mkdirs(); // just in case it's gone away
        myFNFilter = new ExactFileNameMatcher(myDirBase);
        if (myIsEncrypt) {
            myCrypto = new mpCrypto(Device
                    .getInstance().getDeviceId());
        }
    }

    /**
     * Returns true if the state was already fine or could be repaired; the public operations use
     * this as their gate.
     */
    private boolean checkAndFix() {
        if (!stateIsOk())
            if (!tryFixState()) {
                PyxisLog.e("Pyxis",
                        "Unrecoverable Persistant Cache Problem");
                return false;
            }
        return true;
    }

    /**
     * The file name comes from the key's toString, so a null key throws NullPointerException here.
     */
    private String formFileName(Object o) {
        return formFileName(o.toString());
    }

    private String formFileName(String fileToFind) {
        return myDir.getPath() + myPathSeperator + fileToFind;
    }

    @Override
    public synchronized void clear() {
        if (checkAndFix()) {
            // File.list returns null when the directory can't be read, and the loop is then
            // skipped.
            String[] myFilenames = myDir.list();
            if (myFilenames != null) {
                for (int i = 0; i < myFilenames.length; i++) {
                    try {
                        File myFile = new File(formFileName(myFilenames[i]));
                        myFile.delete();
                    } catch (SecurityException se) {
                        PyxisLog.e("Pyxis",
                                "Permissions error deleting file, skipping: "
                                        + myFilenames[i]);
                    } catch (Exception e) {
                        PyxisLog.e("Pyxis",
                                "Unknown error deleting file, skipping: "
                                        + myFilenames[i], e);
                    }
                }
                // Once it is empty the directory itself is removed; the next operation's
                // checkAndFix finds it missing and re-creates it through tryFixState.
                if (myDir.list().length == 0) {
                    myDir.delete(); // get rid of my dir
                }
            }
        }
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        boolean toReturn = false;
        if (checkAndFix()) {
            // This matches on the file name alone, so a zero-length file still counts as present
            // here even though keySet leaves it out.
            myFNFilter.setFileName(key.toString());
            String[] matching = myDir.list(myFNFilter);
            if (matching != null && matching.length > 0) {
                toReturn = true;
            }
        }
        return toReturn;
    }

    /**
     * There is no checkAndFix here; a missing file gives 0, and for AccessInfoCacheItem values the
     * result equals the item's time as set in put.
     */
    public synchronized long getModificationTime(String fileName) {
        String fullName = formFileName(fileName);
        File myFile = new File(fullName);
        if (myFile.exists()) {
            return myFile.lastModified();
        } else {
            return 0;
        }
    }

    @Override
    public synchronized boolean containsValue(Object value) {
        // can't support this
        return false;
    }

    @Override
    public synchronized Set<Map.Entry<String, V>> entrySet() {
        // can't support this
        return null;
    }

    @Override
    public synchronized V get(Object key) {
        V toReturn = null;
        // The containsKey check makes a missing key return null without opening a stream; the
        // nested synchronized call re-enters the lock this method already holds.
        if (checkAndFix() && containsKey(key)) {
            try {
                ObjectInput in;
                InputStream file = new FileInputStream(formFileName(key));
                InputStream buffer = new BufferedInputStream(file);
                // The wrapping order mirrors put: the cipher stream sits between the buffered file
                // stream and the ObjectInputStream.
                if (myCrypto != null && myIsEncrypt) {
                    CipherInputStream cipherIn = new CipherInputStream(buffer,
                            myCrypto.getDecryptor());
                    in = new ObjectInputStream(cipherIn);
                } else {
                    in = new ObjectInputStream(buffer);
                }
                try {
                    toReturn = (V) in.readObject();
                } finally {
                    // close stream even if read fails
                    in.close();
                }
            } catch (ClassNotFoundException cne) {
                // Each failure is logged and the method returns null, so a corrupt or unreadable
                // file looks like a cache miss to callers.
                PyxisLog.d("Pyxis", "Cannot restore serialized object. Class not found.");
            } catch (FileNotFoundException fnfe) {
                PyxisLog.w("Pyxis", "File not found during cache get.");
            } catch (ObjectStreamException ose) {
                PyxisLog.w("Pyxis", ose);
            } catch (IOException ioe) {
                PyxisLog.w("Pyxis",
                        "IO Exception Reading Cache:  File may be corrupted or empty"
                                + ioe);
            }
        }
        return toReturn;
    }

    @Override
    public synchronized boolean isEmpty() {
        // A directory that can't be repaired counts as empty.
        return !checkAndFix() || (size() == 0);
    }

    @Override
    public synchronized Set<String> keySet() {
        Set<String> myStrings = null;
        if (checkAndFix()) {
            String[] unrefined = myDir.list();
            if (unrefined != null) {
                // Zero-length files are left out, so a key that passes containsKey can be missing
                // from this set and from size.
                myStrings = new HashSet<String>(unrefined.length);
                for (String s : unrefined) {
                    File toCheck = new File(formFileName(s));
                    // if there was an error writing the file, it should have 0
                    // length
                    if (toCheck.length() > 0) {
                        myStrings.add(s);
                    }
                }
            } else {
                // A listing of null gives an empty set, while a failed checkAndFix gives null.
                myStrings = new HashSet<String>(1);
            }
        }
        return myStrings;
    }

    @Override
    public synchronized V put(String key, V value) {
        if (checkAndFix()) {
            if (value != null) {
                FileOutputStream fStream = null;
                ObjectOutputStream out = null;
                // Profiling and logging
                File file = new File(formFileName(key));
                Profiler myProfiler = new Profiler();
                myProfiler.start("WritingOut");
                try {
                    fStream = new FileOutputStream(file);
                    OutputStream buffer = new BufferedOutputStream(fStream);
                    if (myCrypto != null && this.myIsEncrypt) {
                        CipherOutputStream str = new CipherOutputStream(buffer,
                                myCrypto.getEncryptor());
                        out = new ObjectOutputStream(str);
                    } else {
                        out = new ObjectOutputStream(buffer);
                    }
                    // With encryption on, the cipher stream is only finished when out is closed in
                    // the finally block, so the file is complete only after that.
                    out.writeObject(value);
                } catch (FileNotFoundException fnfe) {
                    PyxisLog.e("Pyxis", "Error opening output stream", fnfe);
                } catch (IOException ioe) {
                    PyxisLog.e("Pyxis", "Serialziation error, failed to write:",
                            ioe);
                    // The partial file is deleted so keySet and get don't pick up truncated data.
                    file.delete(); // could be corrupted
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (fStream != null) {
                            fStream.flush();
                            fStream.close();
                        }
                        // Profiling and logging
                        myProfiler.stop("WritingOut");
                        myProfiler.logAllStats();
                        // Keep the file's modification time in line with the
                        // item's own modified time
                        if (value instanceof AccessInfoCacheItem) {
                            AccessInfoCacheItem valueAsAICI = (AccessInfoCacheItem) value;
                            file.setLastModified(valueAsAICI.getModifiedTime());
                        }
                    } catch (IOException ioe) {
                        PyxisLog.e("Pyxis", "Error closing output stream", ioe);
                    }
                }
            } else {
                PyxisLog.e("Pyxis", "Cache put called with null argument");
            }
        }
        return null;
    }

    @Override
    public synchronized void putAll(Map<? extends String, ? extends V> t) {
        if (checkAndFix()) {
            if (t != null) {
                // Each entry goes through put, so every value becomes its own file and null values
                // are logged and skipped.
                for (String k : t.keySet()) {
                    put(k, t.get(k));
                }
            }
        }
    }

    @Override
    public synchronized V remove(Object key) {
        V valToReturn = null;
        if (checkAndFix()) {
            if (containsKey(key)) {
                // The value is read before the file is deleted so it can be returned; removeNoGet
                // skips this deserialization.
                valToReturn = get(key);
                File toDelete = new File(formFileName(key.toString()));
                if (!toDelete.delete()) {
                    PyxisLog.w("Pyxis",
                            "Warning--could not delete cache item:" + key);
                }
            }
        }
        return valToReturn;
    }

    /**
     * Deletes by name with no directory check and no read; a file that doesn't exist just stays
     * absent.
     */
    public void removeNoGet(String key){
        File toDelete = new File(formFileName(key));
        toDelete.delete();
    }

    @Override
    public synchronized int size() {
        int toReturn = 0;
        if (checkAndFix()) {
            // Counts only nonempty files, and lists the directory again on each call.
            toReturn = keySet().size();
        }
        return toReturn;
    }

    @Override
    public synchronized Collection<V> values() {
        ArrayList<V> toReturn = null;
        if (checkAndFix()) {
            toReturn = new ArrayList<V>();
            // Every file is deserialized; a file that fails to read adds null to the list.
            for (String k : keySet()) {
                toReturn.add(get(k));
            }
        }
        return toReturn;
    }

    public synchronized String getMyDirBase(){
        return myDirBase;
    }
}

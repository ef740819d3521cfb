/*
 * Extracts a zip archive read from a stream into a directory, or pulls the text of one named entry
 * without writing anything. The constructor makes the target path end in "/" and creates that
 * folder. unzip then walks the entries, creating folders, copying each file through streamCopy,
 * and using _isInsideLocation to drop any entry whose resolved path leaves the target. Both unzip
 * and readStringFromFile consume the single stream given to the constructor, so an instance
 * supports one pass of either.
 */
package fr.calravex.phallaina.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    private InputStream _inputStream;
    private String _location;

    public ZipDecompress(InputStream inputStream, String location) {
        _inputStream = inputStream;
        _location = location;

        // The trailing slash lets entry names be appended by plain concatenation, so "/data/book"
        // plus "a.txt" gives "/data/book/a.txt" rather than "/data/booka.txt".
        if(!_location.endsWith("/")) {
            _location += "/";
        }
        // An empty name makes _dirChecker create the target directory itself.
        _dirChecker("");
    }

    /**
     * Returns true once every entry has been processed and false on the first exception; files
     * written before that exception stay on disk.
     */
    public boolean unzip() {
        ZipInputStream zin = null;
        try  {
            zin = new ZipInputStream(_inputStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                String fname = ze.getName();
                // Directories whose name begins with "_" are not created here, but files under
                // them are still extracted, because the file branch creates parent folders with
                // mkdirs.
                if(ze.isDirectory()) {
                    // skip folders whose name starts with an underscore
                    if(!fname.startsWith("_")) {
                        if(!_isInsideLocation(new File(_location + fname))) {
                            Log.w("Decompress", "Skipping entry outside of " + _location + ": " + fname);
                            continue;
                        }
                        // save it as a regular folder
                        _dirChecker(ze.getName());
                    }
                } else {
                    // skip hidden files
                    String finalItemName = fname.substring(fname.lastIndexOf("/")+1);
                    // Only the last path segment is tested, so "docs/.hidden" is skipped; when a
                    // name has no "/", lastIndexOf gives -1 and the whole name is kept.
                    if(!finalItemName.startsWith(".")) {
                        String filePath = _location + ze.getName();

                        File file = new File(filePath);
                        if(!_isInsideLocation(file)) {
                            Log.w("Decompress", "Skipping entry outside of " + _location + ": " + fname);
                            continue;
                        }
                        String parentPath = file.getParent();
                        File parentDir = new File(parentPath);
                        // Parents are created for each file because zip entries need not list
                        // their folders before the files inside them.
                        parentDir.mkdirs();

                        // save it as a regular file
                        FileOutputStream fout = new FileOutputStream(filePath);
                        try {
                            // streamCopy stops at the end of the current entry, since
                            // ZipInputStream reports -1 there, so each file receives only its own
                            // bytes.
                            streamCopy(zin, fout);
                            zin.closeEntry();
                        } finally {
                            fout.close();
                        }
                    }
                }
            }
            zin.close();
            return true;

        } catch(Exception e) {
            Log.e("Phallaina", "unzip", e);
            if (zin != null) {
                try { zin.close(); } catch (IOException e1) { }
            }
        }
        return false;
    }

    // Reads a single entry of the archive without extracting the whole archive
    public String readStringFromFile(String filename) {
        // Stays empty when no entry matches the name or reading fails.
        String strData = "";
        try  {
            ZipInputStream zin = new ZipInputStream(_inputStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                String fname = ze.getName();
                Log.d("Phallaina", fname);
                // get the requested entry
                if(fname.equals(filename)) {
                    InputStreamReader inputStreamReader = new InputStreamReader(zin);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String receiveString = "";

                    // readLine strips line terminators and they are not added back, so an entry
                    // holding "a\nb" comes back as "ab".
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                    }

                    strData = stringBuilder.toString();
                    zin.closeEntry();
                    zin.close();
                }
            }
            zin.closeEntry();
            zin.close();
            return strData;

        } catch(Exception e) {
            Log.e("Phallaina", "unzip", e);
        }
        return strData;
    }

    /**
     * Copies in 32 KB chunks until the input reports end of stream; neither stream is closed here.
     */
    public static void streamCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount == -1) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }

    /**
     * Both paths are canonicalised, so ".." segments and symbolic links are resolved before
     * comparing. Appending the separator to both sides rejects a sibling such as "/data/bookx" for
     * base "/data/book/" while still accepting the base itself. For example, an entry
     * "../other/a.txt" resolves outside the base and returns false.
     */
    private boolean _isInsideLocation(File file) throws IOException {
        String base = new File(_location).getCanonicalPath();
        if(!base.endsWith(File.separator)) {
            base += File.separator;
        }
        String target = file.getCanonicalPath() + File.separator;
        return target.startsWith(base);
    }

    /**
     * Creates the folder only when it is not already a directory. A failed mkdirs is logged rather
     * than thrown, so extraction goes on and a later write into that folder fails instead.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);
        if(!f.isDirectory()) {
            try {
                boolean dirCreated = f.mkdirs();
                if(!dirCreated) Log.e("Phallaina", "mkdirs failed " + f);
            } catch (Exception ex) {
                Log.e("Phallaina", "mkdirs failed " + ex.getMessage());
            }
        }
    }
}

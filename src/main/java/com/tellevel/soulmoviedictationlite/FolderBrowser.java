/*
 * Lists one folder for a browser screen. setFolder fills a shared list with a ".." entry, then the
 * subfolders, then the movie files that have captions. The getters, remove and clear then read or
 * edit that same list by index. When setFolder is given something that is not a folder, the list
 * and last path keep their previous values.
 */
package com.tellevel.soulmoviedictationlite;

import android.os.Environment;

import com.zaldeno.htmlparser.CaptionManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FolderBrowser  {

    public static final String ROOT_PATH = "/";
    /**
     * Each is read once, when the class loads; an environment variable of the given name overrides
     * the default path.
     */
    private static final File EXTERNAL_STORAGE_DIRECTORY_SD = getDirectory("EXTERNAL_STORAGE_SD",  Environment.getExternalStorageDirectory().getAbsolutePath());
    private static final File EXTERNAL_STORAGE_DIRECTORY_UDISK = getDirectory("EXTERNAL_STORAGE_UDISK",  "/udisk");
    private static final File EXTERNAL_STORAGE_DIRECTORY_EXTSD = getDirectory("EXTERNAL_STORAGE_EXTSD",  "/tfalsh");
    
    private String mLastPath = null;            
    private ArrayList<File> mFiles = new ArrayList<File>();
    private CaptionManager mCaptionManager;
    
    public FolderBrowser() {
        mLastPath = ROOT_PATH;
        mCaptionManager = new CaptionManager();
    }

    static File getDirectory(String variableName, String defaultPath) {
        String path = System.getenv(variableName);
        return (path == null ? new File(defaultPath) : new File(path));
    }

    public int setFolder(String newPath) {
        return setFolder(newPath, 0, false);
    }

    /**
     * As setFolder(newPath), with hidden folders too when showHidden is set, and subfolders and
     * movies each in reverse order (names Z-A) when sort is 1.
     */
    public int setFolder(String newPath, int sort, final boolean showHidden) {
        int nRet = 0;
        
        File directoryFile = new File(newPath);
        // A missing path or a plain file returns 0 at once, leaving mLastPath and the previous
        // listing untouched.
        if (directoryFile.isDirectory() == false) {
            return nRet;
        }
        
        mLastPath = newPath;
        mFiles.clear();

        File[] dirs = null;

        // Every path except the exact string "/" gets a ".." entry at index 0, ahead of the
        // subfolders, and the returned count includes it.
        if (newPath.compareToIgnoreCase(ROOT_PATH) != 0) {
            File fp = new File( directoryFile.getParent(), ".."); 
            mFiles.add(fp);
            dirs = directoryFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && (showHidden || !pathname.isHidden());
                }
            });
        } else {
            dirs = directoryFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && (showHidden || !pathname.isHidden());
                }
            });
        }
        
    
        // A null comparator makes Arrays.sort use File's natural path order, so sort 0 (or any
        // value but 1) gives a, b, c and sort 1 gives c, b, a.
        Comparator<File> order = (sort == 1) ? Collections.<File>reverseOrder() : null;
        int i;
        // listFiles returns null when the folder cannot be read; then no subfolders are added.
        if (dirs!=null)
        {
            Arrays.sort(dirs, order);

            for(i=0; i<dirs.length; i++){
                mFiles.add(dirs[i]);
            }

        }

        
        File[] files = directoryFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Testing the lowered name makes the extension check case-insensitive, so CLIP.MP4
                // passes.
                String namelower = name.toLowerCase();
                return  namelower.endsWith(".mp4") ||
                        namelower.endsWith(".avi") ||
                        namelower.endsWith(".wmv") ||
                        namelower.endsWith(".3gp") ||    
                        namelower.endsWith(".flv") ||
                        namelower.endsWith(".mkv") ||
                        namelower.endsWith(".asf") ||
                        namelower.endsWith(".m4v") ||
                        namelower.endsWith(".k3g");                                           
            }
        }); 
        
        // only movies that have a caption file are listed
        if(files!=null){
            Arrays.sort(files, order);
            for(i=0; i<files.length; i++){
	                if (mCaptionManager != null && mCaptionManager.isCaptionFileExist(files[i].getAbsolutePath()) > 0){
	                    mFiles.add(files[i]);
	                }
            }
        }
              
        // Example: folder /m with subfolders x and y and one captioned movie returns 4: "..", x,
        // y, then the movie.
        nRet = mFiles.size();
        
        return nRet;
    }

    public void clear() {
       mFiles.clear();
    }
    
    public int getCount() {
        return mFiles.size();
    }

    public File [] getFiles() {
        return (mFiles!=null) ? mFiles.toArray(new File[0]) : null;
    }
    
    public File getFile(int nIndex)
    {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return (mFiles!=null && nIndex >= 0 && nIndex < mFiles.size() ) ? mFiles.get(nIndex)  : null;
    }
    
    public String getLastPath() {
        return mLastPath;
    }

    public void remove(int nIndex) {
        // Out-of-range indexes are ignored; a removal shifts later entries down by one, so indexes
        // held from before may then name a different file.
        if (mFiles != null && nIndex >=0 && nIndex < mFiles.size())
        {
            mFiles.remove(nIndex);
        }
    }

}

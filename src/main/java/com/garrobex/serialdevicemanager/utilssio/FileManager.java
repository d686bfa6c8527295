/*
 * Static helpers for files and folders: deleting through an external rm process, recursive
 * copying, folder creation, removal of .sql-journal files, listing .sql files and choosing a base
 * directory. copyDirectoryOrFile walks a tree and hands each file to copyFile, which creates
 * parent folders as needed; the other methods stand alone. Messages go to SdmHandler.gLogger or to
 * android Log.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileManager{
    public static void DeleteFile(String aFileName)
    {
        File fd = new File(aFileName);
        SdmHandler.gLogger.putt("Try to delete file: %s\n",aFileName);
        if (fd.exists())
        {
            // rm -r also removes a folder with its contents; exec starts the process and returns
            // without waiting for it to end.
            String[] cmd={"rm", "-r", aFileName};
            Runtime runtime = Runtime.getRuntime();
            try
            {
                runtime.exec(cmd);
                SdmHandler.gLogger.putt("File deleted successful: %s\n",aFileName);
            }
            catch (IOException e1)
            {
                SdmHandler.gLogger.putt("Delete file error: %s\n",e1.getMessage().toString());
            }
        }
        else
        {
            SdmHandler.gLogger.putt("File not exists: %s\n",aFileName);
        }
    }
    public static void copyDirectoryOrFile(String sourceP, String destP,boolean bCopyRoot) {
        if(SdmHandler.gLogger!=null) {
            SdmHandler.gLogger.putt("copyDirectoryOrFile(CopyRoot=%B):\n%s\n->%s\n", bCopyRoot, sourceP, destP);
        }
        try {
            File sourceF = new File(sourceP);
            File destF;
            // Example: source /a/db with dest /b copies /a/db/x.sql to /b/db/x.sql when bCopyRoot
            // is true, and to /b/x.sql when it is false.
            if(bCopyRoot)
                destF=new File(destP,sourceF.getName());
            else
                destF = new File(destP);
            // Empty subfolders produce nothing at the destination, because folders are only
            // created by copyFile for the files it writes.
            if (sourceF.isDirectory()) {
                String[] files;
                {
                    //copy every entry of the folder
                    files = sourceF.list();
                    if (files != null) {
                        for (String file : files) {
                            File srcFile = new File(sourceF, file);
                            // Passes true so that each child lands under its own name inside the
                            // current destination.
                            copyDirectoryOrFile(srcFile.getPath(), destF.getPath(),true);
                        }
                    }
                }
            } else {
                // single file
                copyFile(sourceF, destF);
            }
        } catch (Exception ex) {
            // A failure is caught at the level where it happens, so the remaining siblings are
            // still copied and nothing reaches the caller.
            ex.printStackTrace();
            Log.d("SerialDeviceManager", String.format("copyDirectoryOrFile exception:%s",ex.getMessage()));
        }
    }

    /**
     * destF must have a parent, or requireNonNull throws. An existing destination is truncated.
     * Copy failures are logged and passed on to the caller, as are file creation and close
     * errors.
     */
    public static void copyFile(File sourceF, File destF) throws IOException {
        // Create the parent folders if missing
        if( !Objects.requireNonNull(destF.getParentFile()).exists() )
            destF.getParentFile().mkdirs();

        // Create an empty destination file
        if (!destF.exists()) {
            destF.createNewFile();
        }

        FileChannel in = null;
        FileChannel out = null;

        try {
            in = new FileInputStream(sourceF).getChannel();
            out = new FileOutputStream(destF).getChannel();

            // Copy the data from one channel to the other
            long bytesTransferred = out.transferFrom(in, 0, in.size());
            Log.d("SerialDeviceManager", String.format("Copied f %d bytes:\n%s\n->%s\n",bytesTransferred,
                    sourceF.getAbsolutePath(),destF.getAbsolutePath()));
        } catch (Exception ex) {
            Log.d("SerialDeviceManager", String.format("copyF1 exception:%s",ex.getMessage()));
            throw ex;
        } finally {
            //Closing channels
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
    public static void createFolder(String folderPath)
    {
        File file = new File(folderPath);
        if(!file.exists())
        {
            // mkdirs also creates any missing parent folders; its result is not checked.
            file.mkdirs();
        }
    }
    public static void deleteOldJournalFiles(String directoryPath) {
        // FilenameFilter - filter for choose which file to delete
        /**
         * Particular realization of FilenameFilter
         * This realization of filter pick file with extension .sql-journal
         */
        class OnlySQLJournalFilter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                // The match ignores case, so "Data.SQL-Journal" is deleted as well; only direct
                // children of the folder are examined.
                if(name.toLowerCase().endsWith(".sql-journal")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        File file = new File(directoryPath);

        File[] list = file.listFiles(new OnlySQLJournalFilter());

        // listFiles gives null when the path is not a readable directory, which this check skips.
        if (list != null) {
            for (File friendlyNamedFile : list) {
                // DELETING FILE
                friendlyNamedFile.delete();
            }
        }
    }
    public final static List<String> getFilesListForFolder(final String folderPath)
    {
        List<String> fList=new ArrayList<>();
        File folder=new File(folderPath);
        File[] files = folder.listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                String fn=file.getName();
                // Collects bare names, not paths; ".sql-journal" files do not match because they
                // end differently.
                if(fn.toLowerCase().endsWith(".sql"))
                    fList.add(file.getName());
            }
        }
        return(fList);
    }
    public static boolean isFilePresent(String fullFN)
    {
        return new File(fullFN).exists();
    }

    public static String getMainDir(Context context)
    {
        String sdCard="";
        // The app's external files directory is used only when storage is mounted and the
        // directory is available; otherwise the internal files directory is returned.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File externalFilesDir=context.getExternalFilesDir(null);
            if(externalFilesDir!=null)
                sdCard=externalFilesDir.getAbsolutePath();
        }
        if(sdCard.isEmpty())
        {
            sdCard=context.getFilesDir().getAbsolutePath();
        }
        return(sdCard);
    }

}

/*
 * Key-value save store kept in the activity's private files directory, with each record in a file
 * named after it plus ".rms". Every operation reaches the Context through
 * UEActivity.getInstance(), so the activity must be constructed first. save overwrites the whole
 * record, load reads it back in full, and exists deletes a found record.
 */
package com.alveza.android.storage;

import android.content.Context;

import com.alveza.android.UEActivity;
import com.alveza.storage.DataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage extends DataStore
    {
    /**
     * toFileName spells out the same suffix, so the two must stay equal for save to write the
     * files that load and exists look for.
     */
    final String extension = ".rms";
    public static void register()
        {
        DataStore.setInstance(new SaveStorage());
        }

    private static String toFileName(String name)
        {
        return name + ".rms";
        }
    
    public static File getFile(String name)
        {
        return UEActivity.getInstance().getFileStreamPath(toFileName(name));
        }

    @Override
    public final void save(String name, byte[] objectToPersist, int length)
        throws IOException
        {
        // MODE_PRIVATE truncates any existing file, so each save replaces the whole record.
        FileOutputStream out = UEActivity.getInstance().openFileOutput(
            name + extension, 
            Context.MODE_PRIVATE);
            
        try
            {
            // Only the first length bytes are written, so the buffer passed in may be larger than
            // the record.
            out.write(objectToPersist, 0, length);
            out.flush();
            }
        finally
            {
            out.close();
            }
        }

    /**
     * 删除存档文件，返回该文件是否存在
     */
    @Override
    public final boolean exists(String name)
        {
        File file = UEActivity.getInstance().getFileStreamPath(toFileName(name));
        // A directory with that name counts as absent and is left alone; delete's result is not
        // checked, so true only means the file was found.
        if (file.exists() && file.isFile())
            {
            file.delete();
            return true;
            }
        
        return false;
        }

    @Override
    public final byte[] load(String name)
        {
        try
            {
            File file = SaveStorage.getFile(name);
            // The file length sizes the buffer, and each read fills from offset length minus
            // remaining; a 10-byte file read as 6 then 4 bytes ends with remaining at 0.
            int remaining = (int)file.length();
            byte[] retVal = new byte[remaining];

            FileInputStream in = new FileInputStream(file);
            try
                {
                do
                    {
                    remaining -= in.read(retVal, retVal.length - remaining, remaining);
                    }
                while (remaining > 0);
                }
            finally
                {
                in.close();
                }
            return retVal;
            }
        catch (FileNotFoundException e)
            {
            }
        catch (IOException e)
            {
            }

        // A missing file and a read failure both return null, so callers cannot tell them apart.
        return null;
        }
    }

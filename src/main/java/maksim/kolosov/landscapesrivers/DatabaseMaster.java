/*
 * Loads the landscape photos bundled in the app's assets and keeps one flag recording whether the
 * user has rated the app. The constructor lists the asset folder once into a reversed path list,
 * which getNumberOfImages and getImageBitmap then read by index. It also creates a "Databases"
 * folder under the app's external files directory. The rating flag is only the presence of
 * RateApplication.txt in that folder: saving true writes a line into it, saving false deletes it,
 * and loading checks that both folder and file exist. IOExceptions are caught and dropped, so
 * callers get a null bitmap, an empty list or a missing flag instead.
 */
package maksim.kolosov.landscapesrivers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseMaster
{
    /**
     * Paths built from this are relative to the asset root, as AssetManager.open expects.
     */
    private static final String LANDSCAPES_PHOTOS_FOLDER = "landscapes_photos";

    private final Context mContext;
    private final AssetManager mAssets;
    /**
     * Fixed at construction, so photos added to the asset folder later are not seen by this
     * instance.
     */
    private final List<String> mImagesPaths;
    private final String mDatabasesDirectory;
    private final String mRateApplicationFilePath;


    public DatabaseMaster(Context context)
    {
        mContext = context;
        mAssets = mContext.getAssets();
        // Needs mAssets, so it must run after the line above.
        mImagesPaths = getImagesPaths();
        // Only the last folder level is created, and the path is kept whether or not creation
        // succeeded.
        mDatabasesDirectory = createFolderIfNotExistsString(mContext.getExternalFilesDir(null).getPath(), "Databases");
        mRateApplicationFilePath = pathCombine(mDatabasesDirectory, "RateApplication.txt");
    }

    public int getNumberOfImages()
    {
        return mImagesPaths.size();
    }

    public Bitmap getImageBitmap(int imageIndex)
    {
        // Clamps into the valid range, so with 5 images an index of 7 loads image 4 and -2 loads
        // image 0.
        if (imageIndex < 0)
            imageIndex = 0;
        else
            imageIndex = Math.min(imageIndex, mImagesPaths.size() - 1);

        Bitmap result = null;
        // The stream is closed on every path; an IOException leaves the result null.
        try (InputStream stream = mAssets.open(mImagesPaths.get(imageIndex)))
        {
            result = BitmapFactory.decodeStream(stream);
        } catch (IOException error)
        {
        }
        return result;
    }

    private List<String> getImagesPaths()
    {
        List<String> result = new ArrayList<>();
        try
        {
            String[] listOfPhotoNames = mAssets.list(LANDSCAPES_PHOTOS_FOLDER);
            for (String photoName: listOfPhotoNames)
                result.add(pathCombine(LANDSCAPES_PHOTOS_FOLDER, photoName));
        } catch (IOException error)
        {
        }

        // Reversed so that the last name returned by the asset listing becomes index 0.
        Collections.reverse(result);
        return result;
    }

    public boolean loadRateApplicationWasDone()
    {
        // Only the file's existence counts; its content is never read.
        return folderExists(mDatabasesDirectory) &&
               fileExists(mRateApplicationFilePath);
    }

    public void saveRateApplicationWasDone(boolean applicationWasRated)
    {
        if (applicationWasRated)
        {
            // Overwrites rather than appends, so repeated saves leave a single line.
            writeStringToFile("1", mRateApplicationFilePath);
        } else
        {
            deleteFileIfExists(mRateApplicationFilePath);
        }
    }


    private String pathCombine(String path1, String path2)
    {
        return new File(path1, path2).getPath();
    }

    /**
     * Uses mkdir, not mkdirs, so the parent must already exist for the folder to be created.
     */
    private String createFolderIfNotExistsString(String parent, String folder)
    {
        final File resultFolder = new File(parent, folder);
        if (! resultFolder.exists())
            resultFolder.mkdir();

        return resultFolder.getPath();
    }

    private String createFolderIfNotExistsString(String folder)
    {
        final File resultFolder = new File(folder);
        if (! resultFolder.exists())
            resultFolder.mkdir();

        return resultFolder.getPath();
    }

    private String readStringFromFile(String fileName)
    {
        String resultLine = "";
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(fileName));
            resultLine = br.readLine();
            br.close();
        }
        catch (IOException e)
        {
        }
        return resultLine;
    }

    private void writeStringToFile(String line, String fileName)
    {
        try
        {
            FileWriter fw = new FileWriter(fileName, false);
            fw.write(line + "\n");
            fw.close();
        }
        catch(IOException e)
        {
        }
    }

    private boolean folderExists(String parent, String folder)
    {
        File tempFile = new File(parent, folder);
        return tempFile.exists() && tempFile.isDirectory();
    }

    private boolean folderExists(String folder)
    {
        File tempFile = new File(folder);
        return tempFile.exists() && tempFile.isDirectory();
    }

    private boolean fileExists(String parent, String fileName)
    {
        File tempFile = new File(parent, fileName);
        return tempFile.exists() && tempFile.isFile();
    }

    private boolean fileExists(String fileName)
    {
        File tempFile = new File(fileName);
        return tempFile.exists() && tempFile.isFile();
    }

    private boolean deleteFileIfExists(String parent, String fileName)
    {
        File tempFile = new File(parent, fileName);
        // Short-circuits to false when the path is missing or is a directory; otherwise it returns
        // the result of delete.
        return (tempFile.exists() && tempFile.isFile()) && tempFile.delete();
    }

    private boolean deleteFileIfExists(String fileName)
    {
        File tempFile = new File(fileName);
        return (tempFile.exists() && tempFile.isFile()) && tempFile.delete();
    }
}

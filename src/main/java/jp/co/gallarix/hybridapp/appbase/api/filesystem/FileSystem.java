/*
 * Bridges file operations for the JS side. The constructor registers seven named operations, each
 * a FileSystemMethod bound to this instance with its own index, and the class also offers public
 * helpers. getFileFromParams turns a message's root and path into a File through the
 * ContentsManager singleton. getFileInfo then describes a File as a map of path, name and
 * existence details.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.content.Context;
import android.net.Uri;

import app.filesystem.FileSystemMethod;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

/**
 * FileSystem API
 */
public final class FileSystem extends ApiExecutor
{
    /**
     * Maps a root name to its LocalDirectoryRoot. The switch is case-sensitive, so "cache" gives
     * CACHE but "Cache", an unknown name or null all give null.
     */
    public static ContentsManager.LocalDirectoryRoot parseRoot(String rootName)
    {
        if (null != rootName)
        {
            switch (rootName)
            {
            case "cache":
                return ContentsManager.LocalDirectoryRoot.CACHE;
            case "contents":
                return ContentsManager.LocalDirectoryRoot.CONTENTS;
            case "files":
                return ContentsManager.LocalDirectoryRoot.FILES;
            case "external-cache":
                return ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
            }
        }
        return null;
    }

    public final File getFileFromParams(JSONObject message)
    {
        final String rootName;
        final String path;
        try
        {
            // The root is optional and becomes null when absent. The path is required, so get()
            // throws NoSuchElementException when it is missing, and the catch turns that into a
            // null File.
            rootName = JSONUtilities.getStringOptional("root", message).getOrNull();
            path = JSONUtilities.getStringOptional("path", message).get();
        }
        catch (NoSuchElementException e)
        {
            return null;
        }
        // A missing or unrecognised root reaches resolveFile as null rather than failing here.
        final ContentsManager.LocalDirectoryRoot root = parseRoot(rootName);
        return ContentsManager.getInstance().resolveFile(context, path, root);
    }

    public final HashMap getFileInfo(File file)
    {
        HashMap map = new HashMap();

        // If the file cannot be expressed as a contents path, the returned map stays empty.
        final File contentsFile = ContentsManager.getInstance().toContentsPath(context, file);
        if (null != contentsFile)
        {
            map.put("path", Uri.fromFile(contentsFile).toString());
            map.put("name", file.getName());
            map.put("exists", file.exists());
            // isFile and isDirectory are added only for existing files, and size only for regular
            // files, so a missing file yields just path, name and exists=false.
            if (file.exists())
            {
                map.put("isFile", file.isFile());
                if (file.isFile())
                {
                    map.put("size", file.length());
                }
                map.put("isDirectory", file.isDirectory());
            }
        }
        return map;
    }

    /**
     * Constructor
     *
     * @param context context
     */
    public FileSystem(Context context)
    {
        super(context);
        // Each index 0–6 selects which operation the FileSystemMethod performs for the name it is
        // registered under.
        registerObjectArgsMethod("getFiles", new FileSystemMethod(this, 0));
        registerObjectArgsMethod("createDirectory", new FileSystemMethod(this, 1));
        registerObjectArgsMethod("copyFile", new FileSystemMethod(this, 2));
        registerObjectArgsMethod("removeFile", new FileSystemMethod(this, 3));
        registerObjectArgsMethod("readFile", new FileSystemMethod(this, 4));
        registerObjectArgsMethod("writeFile", new FileSystemMethod(this, 5));
        registerObjectArgsMethod("getStatistics", new FileSystemMethod(this, 6));
    }

}

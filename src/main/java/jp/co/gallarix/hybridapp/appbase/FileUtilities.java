/*
 * Copies, deletes and lists files and directory trees through java.io.File, and writes the bundled
 * contents.zip asset out to a file. copyDirectory walks a source tree, copies each file through
 * copyFile and recurses into subdirectories. With overwrite set, it first removes the destination
 * through listDeletedFiles, which hands off to collectAndDeleteFiles, and that deletes bottom-up
 * with deleteRecursively. Failures are returned as false or null or silently skipped; only
 * extractContentsZip lets an IOException escape.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public final class FileUtilities
{
    /**
     * ディレクトリごとコピーする
     *
     * @param list      コピー済みのアイテムを追加するリスト
     * @param src       コピー元ディレクトリ
     * @param dst       コピー先ディレクトリ
     * @param createDir 親ディレクトリも含めて作成するなら{@code true}
     * @param overwrite 上書きするなら{@code true}
     * @return 正常にコピーした場合は{@code true}
     */
    public static boolean copyDirectory(ArrayList<File> list,
                                        File src, File dst,
                                        boolean createDir, boolean overwrite)
    {
        // A missing source, or a source that is a plain file, is refused before anything at dst is
        // touched.
        if(!src.exists() || !src.isDirectory())
        {
            return false;
        }

        if(dst.isDirectory())
        {
            // This deletes the whole destination tree, the directory itself included. Files in dst
            // that are absent from src are lost, and the mkdir step below recreates dst empty.
            if(overwrite)
            {
                listDeletedFiles(dst, /*save*/false);
            }
        }

        if(!dst.exists())
        {
            // With createDir, mkdirs also creates missing parents. Otherwise mkdir needs the
            // parent to exist already.
            if(createDir ? !dst.mkdirs() : !dst.mkdir())
            {
                return false;
            }
        }

        // listFiles returns null on an I/O error, which is reported as a failed copy.
        File[] files = src.listFiles();
        if(files == null)
        {
            return false;
        }

        for(File file : files)
        {
            if(file.isFile())
            {
                // A file that copyFile skips, such as an existing target without overwrite or a
                // failed copy, is left out of list and does not stop the walk.
                File result = copyFile(file, dst, createDir, overwrite);
                if(result != null)
                {
                    list.add(result);
                }
            }
            else if(file.isDirectory())
            {
                File dstSubDir = new File(dst, file.getName());
                if(!dstSubDir.exists())
                {
                    if(createDir ? !dstSubDir.mkdirs() : !dstSubDir.mkdir())
                    {
                        // A failed subdirectory creation or nested copy aborts with false. Files
                        // already copied stay on disk and in list.
                        return false;
                    }
                }

                if(!copyDirectory(list, file, dstSubDir, createDir, overwrite))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * ファイルをコピーする
     *
     * @param src       コピー元ファイル
     * @param dst       コピー先ファイルまたはディレクトリ
     * @param createDir 親ディレクトリも含めて作成するなら{@code true}
     * @param overwrite 上書きするなら{@code true}
     * @return コピーしたファイル。コピーしなかった場合は{@code null}
     */
    @Nullable
    public static File copyFile(File src, File dst, boolean createDir, boolean overwrite)
    {
        // The source must be an existing regular file.
        if(!src.isFile())
        {
            return null;
        }

        // dst must already exist. If it is a directory, the target becomes a child named after
        // src, so copying a.png into /x writes /x/a.png. A dst path that does not exist yet
        // returns null.
        if(!dst.isFile())
        {
            if(dst.isDirectory())
            {
                dst = new File(dst, src.getName());
            }
            else
            {
                return null;
            }
        }

        // Without overwrite, an existing target is left alone and null signals that nothing was
        // copied.
        if(dst.exists() && !overwrite)
        {
            return null;
        }

        File dir = dst.getParentFile();
        if(dir != null)
        {
            if(!dir.exists())
            {
                if(createDir ? !dir.mkdirs() : !dir.mkdir())
                {
                    return null;
                }
            }
        }

        FileInputStream is = null;
        FileOutputStream os = null;
        try
        {
            is = new FileInputStream(src);
            // Opening the output truncates an existing target before any bytes are copied.
            os = new FileOutputStream(dst);

            FileChannel copyFrom = is.getChannel();
            FileChannel copyTo = os.getChannel();

            long size = copyFrom.size();
            long position = 0;
            // transferTo may move fewer bytes than requested, so the loop advances position until
            // it reaches size. A 0-byte source skips the loop and leaves an empty target.
            while(position < size)
            {
                long transferred = copyFrom.transferTo(position, size, copyTo);
                position += transferred;
            }

            return dst;
        }
        catch(IOException ex)
        {
            // An I/O failure returns null and leaves any partly written target in place.
            return null;
        }
        finally
        {
            // Each stream is closed on its own, and close errors are ignored so they do not
            // replace the result.
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException ex)
                {
                }
            }

            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }

    /**
     * ファイル・ディレクトリ構造を削除し、削除したアイテムをリストに追加する
     *
     * @param list 削除したアイテムを追加するリスト
     * @param src  参照するディレクトリ
     */
    public static void collectAndDeleteFiles(ArrayList<File> list, File src)
    {
        // This is a post-order walk: children go first, so each directory is empty by the time the
        // non-recursive delete runs on it. For d containing a.txt, list ends up as [d/a.txt, d].
        // Items that fail to delete are not listed, and a directory with an undeleted child stays
        // because its delete fails. list may be null.
        if(src.exists())
        {
            if(src.isDirectory())
            {
                File[] files = src.listFiles();
                if(files != null)
                {
                    for(File file : files)
                    {
                        collectAndDeleteFiles(list, file);
                    }
                }

                if(deleteRecursively(src, /*recursive*/false))
                {
                    if(list != null)
                    {
                        list.add(src);
                    }
                }
            }
            else if(src.isFile())
            {
                if(deleteRecursively(src, /*recursive*/false))
                {
                    if(list != null)
                    {
                        list.add(src);
                    }
                }
            }
        }
    }

    /**
     * ファイル・ディレクトリ構造を削除する
     *
     * @param src  参照するディレクトリ
     * @param save 削除したアイテムを返す場合は{@code true}
     * @return リストの配列。{@code save}が{@code false}の場合は{@code null}
     */
    public static File[] listDeletedFiles(File src, boolean save)
    {
        // When save is false, a null list is passed down and nothing is collected.
        ArrayList<File> list = save ? new ArrayList<>() : null;

        collectAndDeleteFiles(list, src);

        if(list != null)
        {
            File[] deleted = new File[list.size()];
            list.toArray(deleted);
            return deleted;
        }

        return null;
    }

    /**
     * ファイルまたはフォルダを削除する
     *
     * @param root      削除するファイルまたはディレクトリ
     * @param recursive 子アイテムも削除する場合はtrue
     * @return 削除に成功した場合はtrue
     */
    public static boolean deleteRecursively(File root, boolean recursive)
    {
        // When recursive is false, only root is deleted, which fails for a non-empty directory.
        // When it is true, the first child that cannot be deleted stops the walk with false, and
        // the remaining children are kept.
        File[] children = recursive ? root.listFiles() : null;
        if(children != null)
        {
            for(File child : children)
            {
                if(!deleteRecursively(child, /*recursive*/true))
                {
                    return false;
                }
            }
        }

        try
        {
            // A delete that returns false, or throws SecurityException, gives false.
            if(root.delete())
            {
                return true;
            }
        }
        catch(SecurityException ex)
        {
        }

        return false;
    }

    /**
     * ディレクトリ構造を返す
     *
     * @param list    見つかったアイテムを追加するリスト
     * @param src     参照するディレクトリ
     * @param subDirs サブディレクトリを取得するならtrue
     */
    public static void listFilesRecursively(ArrayList<File> list, File src, boolean subDirs)
    {
        // Items are added in pre-order, with each directory before its contents. When subDirs is
        // false, only direct children are listed. An unreadable directory adds nothing.
        File[] files = src.listFiles();
        if(files != null)
        {
            for(File file : files)
            {
                list.add(file);
                if(file.isDirectory() && subDirs)
                {
                    listFilesRecursively(list, file, subDirs);
                }
            }
        }
    }

    /**
     * アセットのcontents.zipを指定したファイルへ書き出す
     *
     * @param context コンテキスト
     * @param file    書き出し先ファイル
     */
    public static void extractContentsZip(@NonNull Context context, @NonNull File file) throws IOException
    {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        try
        {
            is = new BufferedInputStream(context.getResources().getAssets().open("contents.zip"), 4096);
            // An existing file is truncated. Open, read, write and flush errors propagate, while
            // close errors are ignored.
            os = new BufferedOutputStream(new FileOutputStream(file), 4096);

            byte[] buffer = new byte[4096];
            int len = 0;
            // The asset is copied in 4096-byte chunks until read returns -1.
            while((len = is.read(buffer, 0, 4096)) >= 0)
            {
                os.write(buffer, 0, len);
            }
            os.flush();
        }
        finally
        {
            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch(IOException ex)
                {
                }
            }

            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }
}

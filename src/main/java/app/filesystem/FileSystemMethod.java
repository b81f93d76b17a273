/*
 * Carries out one file operation requested from JavaScript and answers through the FileSystem
 * object with either a result event or a numeric error code. It first turns the JSON arguments
 * into the File to act on (a second File for a copy), the write data and one boolean option. All
 * of this parsing finishes before any disk access, so a bad argument never reaches the file
 * system. Each operation then checks existence and file-or-directory kind in a fixed order before
 * doing its work. Each branch sends one reply and returns, and an IOException from the work itself
 * becomes 1002.
 */
package app.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;

import org.json.JSONObject;

/**
 * One FileSystem API method, chosen by kind: 0 getFiles, 1 createDirectory, 2 copyFile, 3 removeFile,
 * 4 readFile, 5 writeFile, 6 getStatistics. A file is given as {root?, path} (copyFile: "source"
 * and "destination", each such an object). Errors: 1 bad arguments or a path outside its root,
 * 1000 a file where a directory is needed or the reverse, 1001 a missing file, 1002 a failed
 * read or write, 1003 an existing target without "overwrite".
 */
public final class FileSystemMethod implements ApiExecutor.ObjectArgsMethod {

    /**
     * Resolves {root?, path} objects to files, builds file info objects and delivers every answer.
     */
    public final FileSystem fileSystem;
    /**
     * Selects the operation; any value outside 0 to 5 falls to the default branch, which only
     * reports file info.
     */
    public final int kind;

    public FileSystemMethod(FileSystem fileSystem, int kind) {
        this.kind = kind;
        this.fileSystem = fileSystem;
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        // Except for a copy, target is the same File as file, so the null check below covers both;
        // data is set only for kind 5 and flag only for kinds 2 and 3.
        final File file;
        final File target;
        final String data;
        final boolean flag;
        try {
            // A missing key throws NoSuchElementException, a mistyped one JSONException.
            file = fileSystem.getFileFromParams(kind == 2 ? JSONUtilities.getObjectOption("source", args).get() : args);
            target = kind == 2 ? fileSystem.getFileFromParams(JSONUtilities.getObjectOption("destination", args).get()) : file;
            data = kind == 5 ? JSONUtilities.getStringOptional("data", args).get() : null;
            // copyFile's "overwrite" and removeFile's "recursive" default to false.
            flag = kind == 2 ? JSONUtilities.getBooleanOrDefault(args, "overwrite", false).get()
                    : kind == 3 && JSONUtilities.getBooleanOrDefault(args, "recursive", false).get();
        } catch (Exception e) {
            fileSystem.reportErrorCode(1, callbackId);
            return;
        }
        // getFileFromParams gives null for a path outside its root.
        if (file == null || target == null) {
            fileSystem.reportErrorCode(1, callbackId);
            return;
        }
        try {
            switch (kind) {
                case 0: {
                    // The existence check comes first, so a missing path reports 1001 even where a
                    // directory is expected.
                    if (!file.exists()) {
                        fileSystem.reportErrorCode(1001, callbackId);
                        return;
                    }
                    if (!file.isDirectory()) {
                        fileSystem.reportErrorCode(1000, callbackId);
                        return;
                    }
                    ArrayList<File> children = new ArrayList<>();
                    FileUtilities.listFilesRecursively(children, file, false);
                    ArrayList<Object> infos = new ArrayList<>();
                    // Each collected entry becomes one info object in list order; an empty
                    // directory answers an empty list.
                    for (File child : children) infos.add(fileSystem.getFileInfo(child));
                    fileSystem.fireEvent(callbackId, infos);
                } break;
                case 1: {
                    // Any existing entry, file or directory alike, is refused with 1003; mkdirs
                    // also creates missing parent directories, and its false return becomes 1002.
                    if (file.exists()) {
                        fileSystem.reportErrorCode(1003, callbackId);
                        return;
                    }
                    if (!file.mkdirs()) {
                        fileSystem.reportErrorCode(1002, callbackId);
                        return;
                    }
                    fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                } break;
                case 2: {
                    if (!file.exists()) {
                        fileSystem.reportErrorCode(1001, callbackId);
                        return;
                    }
                    // An existing directory as destination receives the file under its own name.
                    File destination = target.isDirectory() ? new File(target, file.getName()) : target;
                    // Checked after the destination is resolved: copying a directory gives 1000,
                    // and so does copying a.txt into a directory d that already holds a
                    // subdirectory d/a.txt.
                    if (!file.isFile() || destination.isDirectory()) {
                        fileSystem.reportErrorCode(1000, callbackId);
                        return;
                    }
                    // The copy below replaces an existing destination only when overwrite is true,
                    // because otherwise this check has already answered 1003.
                    if (destination.exists() && !flag) {
                        fileSystem.reportErrorCode(1003, callbackId);
                        return;
                    }
                    Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(destination));
                } break;
                case 3: {
                    if (!file.exists()) {
                        fileSystem.reportErrorCode(1001, callbackId);
                        return;
                    }
                    // A directory with contents is removed only with "recursive".
                    if (!FileUtilities.deleteRecursively(file, flag)) {
                        fileSystem.reportErrorCode(1002, callbackId);
                        return;
                    }
                    fileSystem.fireEvent(callbackId);
                } break;
                case 4: {
                    if (!file.exists()) {
                        fileSystem.reportErrorCode(1001, callbackId);
                        return;
                    }
                    if (!file.isFile()) {
                        fileSystem.reportErrorCode(1000, callbackId);
                        return;
                    }
                    // The whole file is read into memory and decoded as UTF-8, and the answer is
                    // the text itself rather than file info.
                    fileSystem.fireEvent(callbackId, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } break;
                case 5: {
                    // Unlike the other kinds there is no 1001 here; a missing parent makes
                    // Files.write throw NoSuchFileException, which the outer catch answers as
                    // 1002.
                    if (file.isDirectory()) {
                        fileSystem.reportErrorCode(1000, callbackId);
                        return;
                    }
                    // Creates or replaces the file; its directory must exist.
                    Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
                    fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                } break;
                default: {
                    // getStatistics, like any unlisted kind, answers with the file's info without
                    // checking first that the file exists.
                    fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                } break;
            }
        } catch (IOException e) {
            // Only I/O failures from the operations land here; the expected error cases have
            // already been answered by the checks above.
            fileSystem.reportErrorCode(1002, callbackId);
        }
    }
}

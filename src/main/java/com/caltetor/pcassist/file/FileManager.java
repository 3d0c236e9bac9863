/*
 * Serves file requests from a connected PC over data streams. Each request handler reads a leading
 * int and a path string, then lists, streams out, receives, deletes or moves files on the device.
 * pullFile and pushFile send their result as a notify on the persistent connection from their
 * finally blocks, so a result also goes out after an early return or an I/O error. Listing uses
 * getAllDirFileList for the recursive walk, and the stream-based delete and move handlers hand
 * their paths to the String-based helpers of the same name.
 */
package com.caltetor.pcassist.file;

import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.thread.SessionTask;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileManager
{
    /**
     * Chunk size for pull and push, so each pulled chunk carries at most 32768 bytes after its
     * length int.
     */
    private static final int		BUFFER_SIZE			= 1024 * 32;

    /**
     * Replies with the files under the requested path: a header, then int 4 and the directory
     * flag, then for each file its length-prefixed name followed by its size.
     */

    public static void listFile(DataInputStream is, DataOutputStream out)
    {
        int session;
        try
        {
            session = is.readInt();

            String filePath = MessagePack.readStringValue(is);

            // The header goes out before the path is checked, so a missing or unreadable path gets
            // a header with no body after it.
            SessionTask.writeHeadInfo(out, 3010, session, 0);

            File file = new File(filePath);
            if (file.exists() && file.canRead())
            {
                out.writeInt(4);
                if (file.isDirectory())
                {
                    out.writeInt(1);
                    // Holds full paths of regular files at every depth below the folder, not just
                    // its direct children.
                    ArrayList<String> fileList = FileManager
                            .getAllDirFileList(file.getAbsolutePath());
                    for (String fileStr : fileList)
                    {
                        File f = new File(fileStr);

                        byte[] byteArray = MessagePack.StringToByteArray(fileStr);
                        // The length field counts the name bytes plus the 8-byte size long, so a
                        // 20-byte name gives 28.
                        out.writeInt(byteArray.length + 8);
                        out.write(byteArray, 0, byteArray.length);
                        out.writeLong(f.length());
                    }

                }
                else
                {
                    out.writeInt(0);
                    byte[] byteArray = MessagePack.StringToByteArray(file.getAbsolutePath());
                    out.writeInt(byteArray.length + 8);
                    out.write(byteArray, 0, byteArray.length);
                    out.writeLong(file.length());
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public static void pullFile(DataInputStream is, DataOutputStream out)
    {
        String filePath;
        FileInputStream fileStream = null;
        int session = 0;
        long curFileSize = 0;
        // Length expected at the start; the finally block compares it with the bytes actually
        // sent.
        long needSeekFileSize = 0;
        try
        {
            session = is.readInt();

            filePath = MessagePack.readStringValue(is);
            // The finally block still runs on this return and reports failure, because both counts
            // stay 0.
            if (filePath == null)
            {
                return;
            }
            File file = new File(filePath);
            if (file.exists() && file.canRead())
            {
                // A folder gets no header and no data, and the finally block reports failure.
                if (file.isDirectory())
                    return;
                needSeekFileSize = file.length();
                // The header is written only once the path is a readable plain file.
                SessionTask.writeHeadInfo(out, 3000, session, 0);

                fileStream = new FileInputStream(file);
                byte[] data = new byte[BUFFER_SIZE];
                int size = 0;

                while ((size = fileStream.read(data)) != -1)
                {
                    // Each chunk goes out as its byte count followed by that many bytes.
                    out.writeInt(size);
                    out.write(data, 0, size);

                    curFileSize += size;
                    out.flush();
                    // The loop ends when the sent count equals the file's current length, or
                    // otherwise at end of stream.
                    if (curFileSize == file.length())
                        break;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();

        }
        catch (IOException e)
        {
            e.printStackTrace();

        }
        finally
        {
            try
            {
                if (fileStream != null)
                    fileStream.close();
                int errorcode = 0;
                String err = "Pull File OK";
                // An empty file also counts as failed: with both counts 0, the curFileSize == 0
                // test sets -1.
                if (curFileSize != needSeekFileSize || curFileSize == 0)
                {
                    errorcode = -1;
                    err = "Pull File Failed";
                }

                // The result goes out on the persistent connection, not on out, with code 0 on
                // success and -1 on failure.
                PcPersistentConnect.getInstance().sendNotify(3008, session,
                        errorcode, err, "");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Walks the tree breadth-first with fileDirList as a FIFO queue, so files nearer the root come
     * first. A path that isn't a directory gives an empty list.
     */
    public static ArrayList<String> getAllDirFileList(String dir)
    {
        ArrayList<String> fileList = new ArrayList<String>();
        File f = new File(dir);
        if (f.isDirectory())
        {
            ArrayList<String> fileDirList = new ArrayList<String>();
            fileDirList.add(dir);
            NormalFileFilter normalFileFilter = new NormalFileFilter();

            while (!fileDirList.isEmpty())
            {
                String fileDir = fileDirList.remove(0);
                File fileDirTemp = new File(fileDir);
                File[] files = fileDirTemp.listFiles(normalFileFilter);
                // unreadable directories give no listing
                if (files == null)
                    continue;

                for (File file : files)
                {
                    // Only regular files are returned; every other entry is queued so it is listed
                    // on a later pass.
                    if (file.isFile())
                        fileList.add(file.getAbsolutePath());
                    else
                        fileDirList.add(file.getAbsolutePath());
                }
            }
        }
        return fileList;

    }

    public static void pushFile(DataInputStream is, DataOutputStream out)
    {
        FileOutputStream fileStream = null;
        int session = 0;
        long fileSize = 0;
        long curFileSize = 0;
        File file = null;
        try
        {
            session = is.readInt();
            // The peer declares the byte count before the path; the loop below stops once that
            // many bytes have arrived.
            fileSize = is.readLong();
            File dir = null;
            String filePath = MessagePack.readStringValue(is);
            // A null path or a negative size skips writing, and the finally block then decides the
            // result by comparing the counts.
            if ((filePath != null) && (fileSize >= 0))
            {
                boolean canWrite = false;
                // only the target check is locked, the data is written outside the lock
                synchronized (FileManager.class)
                {
                    file = new File(filePath);
                    // getAbsoluteFile gives a relative path a parent, so the parent directory can
                    // be created with mkdirs.
                    dir = file.getAbsoluteFile().getParentFile();
                    if (dir.exists() || dir.mkdirs())
                    {
                        canWrite = !file.isDirectory() && dir.canWrite();
                    }
                }
                if (canWrite)
                {
                    fileStream = new FileOutputStream(file);
                    byte[] data = new byte[BUFFER_SIZE];
                    int size = 0;
                    // read may return fewer bytes than the buffer holds, so the total is summed
                    // until it reaches fileSize.
                    while (curFileSize < fileSize)
                    {
                        if ((size = is.read(data)) == -1)
                            break;
                        fileStream.write(data, 0, size);
                        curFileSize += size;
                        fileStream.flush();

                        if (curFileSize >= (fileSize))
                        {
                            break;
                        }

                    }

                }
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();

        }
        catch (IOException e)
        {
            e.printStackTrace();

        }
        finally
        {
            try
            {
                if (fileStream != null)
                    fileStream.close();
                int errorcode = 0;
                String err = "Push File OK";
                // On a short transfer the partial file is removed. For example, 60 of a declared
                // 100 bytes deletes the file and reports -1.
                if (curFileSize != fileSize)
                {
                    if (file != null && file.exists()) file.delete();
                    errorcode = -1;
                    err = "Push File Failed";
                }

                PcPersistentConnect.getInstance().sendNotify(3009, session,
                        errorcode, err, "");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }

    public static void deleteFile(DataInputStream is, DataOutputStream out)
    {
        try
        {
            // The leading int is read only to keep the stream aligned; its value is not used.
            is.readInt();

            String filePath = MessagePack.readStringValue(is);
            File file = new File(filePath);
            if (file.exists()) deleteFile(file.getAbsolutePath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, children before the folder, since a folder must be empty to be removed.
     * It returns true if the path is already gone, and otherwise the result of deleting the path
     * itself; results for the children are not kept.
     */
    public static boolean deleteFile(String path)
    {
        File file = new File(path);
        // For a plain file, listFiles gives null, so the recursion below is skipped.
        File[] children = file.listFiles();
        // a folder that can't be listed gives null; then only the delete below is tried
        if (file.isDirectory() && children != null)
        {
            for (File f : children)
            {
                deleteFile(f.getAbsolutePath());
            }
        }
        if (!file.exists())
        {
            return true;
        }
        return file.delete();
    }

    public static void moveFile(DataInputStream is, DataOutputStream out)
    {
        try
        {
            is.readInt();

            // Number of source paths that follow the destination path.
            int fileCount = is.readInt();

            String dstFilePath = MessagePack.readStringValue(is);
            // With any sources, the destination must be an existing directory; if it isn't, the
            // method returns and leaves the source paths unread.
            if (fileCount > 0)
            {
                File dir = new File(dstFilePath);
                if (!dir.exists() || !dir.isDirectory())
                {
                    return;
                }
            }

            for (int i = 0; i < fileCount; i++)
            {
                String srcFilePath = MessagePack.readStringValue(is);
                // The result of each move is ignored, so the PC gets no per-file status.
                moveFile(srcFilePath, dstFilePath);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public static boolean moveFile(String inputFileOrDirectory, String outputFileOrDirectory)
    {
        File inputFile = new File(inputFileOrDirectory);
        File outputFile = new File(outputFileOrDirectory);
        // A direct rename is tried only when the destination is not a directory.
        boolean moved = !outputFile.isDirectory() && inputFile.renameTo(outputFile);
        if (!moved)
        {
            // the destination may be a directory: move the source into it
            if (outputFile.isDirectory())
            {
                // For example, moving /a/x.txt into directory /b renames it to /b/x.txt.
                String dstPath = outputFile.getAbsolutePath() + "/" + inputFile.getName();
                File dstFile = new File(dstPath);
                moved = inputFile.renameTo(dstFile);
            }
        }
        return moved;
    }

    /**
     * Copies recursively: each directory level is made with mkdir, so its parent must already
     * exist. It returns false only when opening or copying a single file fails; a directory
     * returns true whatever happens to its children.
     */
    public static boolean copyFile(String inputFileOrDirectory, String outputFileOrDirectory)
    {
        boolean copied = false;
        File inputFile = new File(inputFileOrDirectory);
        File outputFile = new File(outputFileOrDirectory);

        if (inputFile.isDirectory())
        {
            if (!outputFile.exists())
            {
                outputFile.mkdir();
            }
            // The children are listed as names and rebuilt as full paths under both the source and
            // the target.
            String[] children = inputFile.list();
            for (int i = 0; i < inputFile.listFiles().length; i++)
            {
                copyFile(new File(inputFile, children[i]).getAbsolutePath(), new File(outputFile,
                        children[i]).getAbsolutePath());
            }
        }
        else
        {
            try
            {
                InputStream in = new FileInputStream(inputFile);
                OutputStream out = new FileOutputStream(outputFile);

                // Files are copied in 1 KiB pieces until read returns 0 or less.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return copied;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return copied;
            }
        }

        copied = true;
        return copied;
    }

    /**
     * Runs the command and collects its standard output line by line, then prints it after the
     * process has ended. A nonzero exit value is printed to standard error; no result is returned
     * to the caller.
     */
    public static void execCommand(String command)
    {
        Runtime r = Runtime.getRuntime();
        Process proc;
        BufferedReader in = null;
        try
        {
            proc = r.exec(command);
            in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = null;
            // read to the end first: a full pipe would stop the command before it exits
            while ((line = in.readLine()) != null)
            {
                stringBuffer.append(line + "\n");
            }
            // waitFor runs only after the output is fully read, then returns the exit value.
            if (proc.waitFor() != 0)
            {
                System.err.println("exit value = " + proc.exitValue());
            }

            System.out.println(stringBuffer.toString());
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

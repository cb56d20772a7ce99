/*
 * Exposes a cloud account as a FileManagerHost by mapping each file operation to the matching
 * CloudDrive call and each returned item to a FileEntry. The drive is opened lazily from the
 * context and account id and kept until close. Every operation reaches it through drive(), which
 * opens it again when needed, inside ServerHost.call or ServerHost.run with the path the operation
 * concerns. Paths are the cloud's own, rooted at "/".
 */
package com.manager.smart.remote;

import android.content.Context;

import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;
import com.velvatra.cloud.CloudDrive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.manager.smart.remote.ServerHost.call;
import static com.manager.smart.remote.ServerHost.run;

/**
 * The files of a cloud account (FileType.DRIVE), through the cloud's storage service.
 */
public class DriveHost extends FileManagerHost {
    private final Context context;
    private final String accountId;
    /**
     * Null before init and after close; only synchronized methods touch it.
     */
    private CloudDrive drive;

    public DriveHost(Context context, ConnectionRequest request, String accountId) {
        super(request);
        this.context = context;
        this.accountId = accountId;
    }

    @Override
    public String getRootPath() {
        return "/";
    }

    @Override
    public synchronized void init() throws IOException {
        // Opened once; later calls reuse the drive until close clears it.
        if (drive == null) {
            drive = CloudDrive.open(context, accountId);
        }
    }

    @Override
    public synchronized void close() {
        // Only drops the reference, so the next operation opens a new drive through drive().
        drive = null;
    }

    /**
     * Turns an IOException from opening into the StorageException from ServerHost.fail, so callers
     * meet a single exception type.
     */
    private synchronized CloudDrive drive() throws StorageException {
        try {
            init();
            return drive;
        } catch (IOException e) {
            throw ServerHost.fail(e);
        }
    }

    /**
     * Path, name, folder flag, size and modified time are copied straight across.
     */
    private static FileEntry toEntry(CloudDrive.Item item) {
        return FileEntry.create(item.getPath(), item.getName(), item.isFolder(), item.getSize(),
                item.getModified());
    }

    @Override
    public List<FileEntry> list(String dirPath) throws StorageException {
        List<FileEntry> entries = new ArrayList<>();
        // The listing is fetched once by call, and the loop then maps each item in the order the
        // drive returned it.
        for (CloudDrive.Item item : call(dirPath, new ServerHost.Call<List<CloudDrive.Item>>() {
            @Override
            public List<CloudDrive.Item> call() throws Exception {
                return drive().list(dirPath);
            }
        })) {
            entries.add(toEntry(item));
        }
        return entries;
    }

    @Override
    public FileEntry getFile(String path) throws StorageException {
        CloudDrive.Item item = call(path, new ServerHost.Call<CloudDrive.Item>() {
            @Override
            public CloudDrive.Item call() throws Exception {
                return drive().get(path);
            }
        });
        // A null item from get becomes a not-found error instead of a null entry.
        if (item == null) {
            throw new StorageException(path + " not found");
        }
        return toEntry(item);
    }

    @Override
    public FileEntry createDirectory(String parentPath, String name) throws StorageException {
        // The joined path only names the item for call; the drive gets parent and name separately.
        return toEntry(call(PathUtils.join(parentPath, name),
                new ServerHost.Call<CloudDrive.Item>() {
                    @Override
                    public CloudDrive.Item call() throws Exception {
                        return drive().createFolder(parentPath, name);
                    }
                }));
    }

    @Override
    public FileEntry createFile(String parentPath, String name) throws StorageException {
        return toEntry(call(PathUtils.join(parentPath, name),
                new ServerHost.Call<CloudDrive.Item>() {
                    @Override
                    public CloudDrive.Item call() throws Exception {
                        return drive().createFile(parentPath, name);
                    }
                }));
    }

    @Override
    public FileEntry rename(FileEntry entry, String newName) throws StorageException {
        // A rename is a move within the same parent: "/a/old.txt" renamed to "new.txt" moves to
        // "/a/new.txt".
        String path = PathUtils.join(entry.getParentPath(), newName);
        return toEntry(call(entry.getPath(), new ServerHost.Call<CloudDrive.Item>() {
            @Override
            public CloudDrive.Item call() throws Exception {
                return drive().move(entry.getPath(), path);
            }
        }));
    }

    @Override
    public void delete(FileEntry entry) throws StorageException {
        // One drive call removes the entry; nothing here walks a folder's children first.
        run(entry.getPath(), new ServerHost.Op() {
            @Override
            public void run() throws Exception {
                drive().delete(entry.getPath());
            }
        });
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        return call(entry.getPath(), new ServerHost.Call<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                // The drive's own stream is returned, and the caller reads and closes it.
                return drive().download(entry.getPath());
            }
        });
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        return call(path, new ServerHost.Call<OutputStream>() {
            @Override
            public OutputStream call() throws Exception {
                // upload takes the full path, and the caller writes to the returned stream and
                // closes it.
                return drive().upload(path);
            }
        });
    }
}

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

/**
 * The files of a cloud account (FileType.DRIVE), through the cloud's storage service.
 */
public class DriveHost extends FileManagerHost {
    private final Context context;
    private final String accountId;
    private CloudDrive drive;

    public DriveHost(Context context, ConnectionRequest request, String accountId) {
        super(request);
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.accountId = accountId;
    }

    @Override
    public String getRootPath() {
        return "/";
    }

    @Override
    public synchronized void init() throws IOException {
        if (drive == null) {
            drive = CloudDrive.open(context, accountId);
        }
    }

    @Override
    public synchronized void close() {
        drive = null;
    }

    private synchronized CloudDrive drive() throws StorageException {
        try {
            init();
            return drive;
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    private static FileEntry toEntry(CloudDrive.Item item) {
        return FileEntry.create(item.getPath(), item.getName(), item.isFolder(), item.getSize(),
                item.getModified());
    }

    private static StorageException fail(String path, IOException e) {
        return new StorageException(path + ": " + e.getMessage(), e);
    }

    @Override
    public List<FileEntry> list(String dirPath) throws StorageException {
        try {
            List<FileEntry> entries = new ArrayList<FileEntry>();
            for (CloudDrive.Item item : drive().list(dirPath)) {
                entries.add(toEntry(item));
            }
            return entries;
        } catch (IOException e) {
            throw fail(dirPath, e);
        }
    }

    @Override
    public FileEntry getFile(String path) throws StorageException {
        try {
            CloudDrive.Item item = drive().get(path);
            if (item == null) {
                throw new StorageException(path + " not found");
            }
            return toEntry(item);
        } catch (IOException e) {
            throw fail(path, e);
        }
    }

    @Override
    public FileEntry createDirectory(String parentPath, String name) throws StorageException {
        try {
            return toEntry(drive().createFolder(parentPath, name));
        } catch (IOException e) {
            throw fail(PathUtils.join(parentPath, name), e);
        }
    }

    @Override
    public FileEntry createFile(String parentPath, String name) throws StorageException {
        try {
            return toEntry(drive().createFile(parentPath, name));
        } catch (IOException e) {
            throw fail(PathUtils.join(parentPath, name), e);
        }
    }

    @Override
    public FileEntry rename(FileEntry entry, String newName) throws StorageException {
        try {
            return toEntry(drive().move(entry.getPath(),
                    PathUtils.join(entry.getParentPath(), newName)));
        } catch (IOException e) {
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public void delete(FileEntry entry) throws StorageException {
        try {
            drive().delete(entry.getPath());
        } catch (IOException e) {
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        try {
            return drive().download(entry.getPath());
        } catch (IOException e) {
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        try {
            return drive().upload(path);
        } catch (IOException e) {
            throw fail(path, e);
        }
    }
}

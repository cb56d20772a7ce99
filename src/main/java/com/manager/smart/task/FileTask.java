package com.manager.smart.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.apps.AppInfo;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocalFileHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.listener.TaskStatus;
import com.manager.smart.operation.BackupManager;
import com.manager.smart.service.CommandService;
import com.manager.smart.share.ShareModel;
import com.manager.smart.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One file operation (copy, move, delete, compress, extract, empty the recycle bin, clear caches,
 * restore, back up apps, save shared items). run() does the work on the calling thread;
 * CommandService runs it on a worker thread, shows its progress and asks its name clashes.
 */
public class FileTask implements TaskStatus {

    /** Told when the task starts and ends; CommandService calls both on the UI thread. */
    public interface Callback {
        void onStart();

        void onComplete(OperationStatus status, String title, String message, ArrayList<String> paths);
    }

    /** Answers a name clash; may block the task's thread until the user has chosen. */
    public interface ConflictResolver {
        void resolve(FileTask task, Conflict conflict);
    }

    /**
     * A name clash. code is FileConflictDialog's errCode: 1 the target exists, 2 it exists with the
     * other type (file/folder), 3 the target lies inside the source, 4 source and target are one.
     */
    public static class Conflict {
        public final int code;
        public final String name;
        public final boolean directory;
        public final boolean offerApplyToAll;
        int action = ANSWER_SKIP;
        boolean forAll;

        Conflict(int code, String name, boolean directory, boolean offerApplyToAll) {
            this.code = code;
            this.name = name;
            this.directory = directory;
            this.offerApplyToAll = offerApplyToAll;
        }

        /** action as FileConflictDialog reports it: 4 overwrite, 3 rename, anything else skip. */
        public void answer(int action, boolean forAll) {
            this.action = action;
            this.forAll = forAll;
        }
    }

    /*
     * Operation codes, as ProgressDialogFragment reads them: 0 and 1 show source and destination
     * folder names, 2 their paths, 12 names; 3, 4, 5, 7, 9, 10 and 11 show only the current file.
     * 6 and 8 are not used.
     */
    public static final int TYPE_COPY = 0;
    public static final int TYPE_MOVE = 1;
    public static final int TYPE_EXTRACT = 2;
    public static final int TYPE_DELETE = 3;
    public static final int TYPE_RECYCLE = 4;
    public static final int TYPE_COMPRESS = 5;
    public static final int TYPE_EMPTY_RECYCLE_BIN = 7;
    public static final int TYPE_CLEAR_CACHE = 9;
    public static final int TYPE_RESTORE = 10;
    public static final int TYPE_BACKUP_APPS = 11;
    public static final int TYPE_SAVE_SHARED = 12;

    public static final int CONFLICT_EXISTS = 1;
    public static final int CONFLICT_OTHER_TYPE = 2;
    public static final int CONFLICT_SUBFOLDER = 3;
    public static final int CONFLICT_SAME_FILE = 4;

    public static final int ANSWER_SKIP = 2;
    public static final int ANSWER_RENAME = 3;
    public static final int ANSWER_OVERWRITE = 4;

    /** Where the original path of each recycle-bin item is kept (key: its path in the bin). */
    private static final String ORIGINS_PREFS = "recycle_bin_origins";
    private static final int BUFFER_SIZE = 64 * 1024;

    private final int type;
    private final TaskProgress progress = new TaskProgress();
    private final List<Callback> callbacks = new ArrayList<>();

    private FileManagerHost srcHost;
    private FileManagerHost dstHost;
    private List<FileEntry> items = new ArrayList<>();
    private String dstPath;
    private String archivePath;
    private String zipName;
    private List<String> extractPaths;
    private List<AppInfo> apps;
    private List<ShareModel.ShareItem> shareItems;

    private volatile boolean cancelled;
    private volatile boolean finished;
    private CommandService manager;
    private Context context;
    private ConflictResolver resolver;
    private int answerForAll;
    private boolean reportFailure = true;

    private OperationStatus status;
    private String resultTitle;
    private String resultMessage;
    private final ArrayList<String> failedPaths = new ArrayList<>();
    private int doneItems;

    private FileTask(int type) {
        this.type = type;
    }

    // ---- factories ----

    /** Copies (or moves) items of src into dstPath of dst. */
    public static FileTask copy(FileManagerHost src, List<FileEntry> items, FileManagerHost dst, String dstPath, boolean move) {
        FileTask task = new FileTask(move ? TYPE_MOVE : TYPE_COPY);
        task.srcHost = src;
        task.items = new ArrayList<>(items);
        task.dstHost = dst;
        task.dstPath = dstPath;
        return task;
    }

    /** Deletes items, into the recycle bin where the host has one and toRecycleBin is set. */
    public static FileTask delete(FileManagerHost host, List<FileEntry> items, boolean toRecycleBin) {
        FileTask task = new FileTask(toRecycleBin && supportsRecycleBin(host) ? TYPE_RECYCLE : TYPE_DELETE);
        task.srcHost = host;
        task.items = new ArrayList<>(items);
        return task;
    }

    /** Deletes app cache entries for good. */
    public static FileTask clearCaches(FileManagerHost host, List<FileEntry> items) {
        FileTask task = new FileTask(TYPE_CLEAR_CACHE);
        task.srcHost = host;
        task.items = new ArrayList<>(items);
        return task;
    }

    /** Deletes everything in the recycle bin. */
    public static FileTask emptyRecycleBin() {
        FileTask task = new FileTask(TYPE_EMPTY_RECYCLE_BIN);
        task.srcHost = getRecycleBinHost();
        return task;
    }

    /** Moves recycle-bin items back to where they were deleted from. */
    public static FileTask restore(List<FileEntry> items) {
        FileTask task = new FileTask(TYPE_RESTORE);
        task.srcHost = getRecycleBinHost();
        task.items = new ArrayList<>(items);
        return task;
    }

    /** Writes the items into the ZIP file dstDir/zipName of the same host. */
    public static FileTask compress(FileManagerHost host, List<FileEntry> items, String dstDir, String zipName) {
        FileTask task = new FileTask(TYPE_COMPRESS);
        task.srcHost = host;
        task.dstHost = host;
        task.items = new ArrayList<>(items);
        task.dstPath = dstDir;
        task.zipName = zipName;
        return task;
    }

    /**
     * Extracts the ZIP file archivePath of src into dstPath of dst: everything when paths is null,
     * else the given entries (paths inside the archive, e.g. "/dir/a.txt") with what they hold.
     */
    public static FileTask extract(FileManagerHost src, String archivePath, List<String> paths, FileManagerHost dst, String dstPath) {
        FileTask task = new FileTask(TYPE_EXTRACT);
        task.srcHost = src;
        task.archivePath = archivePath;
        task.extractPaths = paths == null ? null : new ArrayList<>(paths);
        task.dstHost = dst;
        task.dstPath = dstPath;
        return task;
    }

    /** Copies the APK of each app into BackupManager's backup folder. */
    public static FileTask backupApps(List<AppInfo> apps) {
        FileTask task = new FileTask(TYPE_BACKUP_APPS);
        task.apps = new ArrayList<>(apps);
        return task;
    }

    /** Saves shared items (streams or text) as files in dstPath of dst. */
    public static FileTask saveShared(List<ShareModel.ShareItem> shareItems, FileManagerHost dst, String dstPath) {
        FileTask task = new FileTask(TYPE_SAVE_SHARED);
        task.shareItems = new ArrayList<>(shareItems);
        task.dstHost = dst;
        task.dstPath = dstPath;
        return task;
    }

    // ---- what the UI reads ----

    public int getOperationType() {
        return type;
    }

    public CharSequence getTitle() {
        Context c = getContext();
        return c == null ? "" : c.getString(titleRes());
    }

    public TaskProgress getProgress() {
        return progress;
    }

    public CommandService getTaskManager() {
        return manager;
    }

    public void setTaskManager(CommandService manager) {
        this.manager = manager;
        if(manager != null) {
            context = manager;
            resolver = manager;
        }
    }

    public void addCallback(Callback callback) {
        if(callback != null) {
            callbacks.add(callback);
        }
    }

    /** Whether CommandService shows a ResultDialog when this task fails (default true). */
    public boolean isReportFailure() {
        return reportFailure;
    }

    public void setReportFailure(boolean reportFailure) {
        this.reportFailure = reportFailure;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public FileManagerHost getSourceHost() {
        return srcHost;
    }

    public FileManagerHost getDestinationHost() {
        return dstHost;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public String getResultTitle() {
        return resultTitle;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public ArrayList<String> getFailedPaths() {
        return failedPaths;
    }

    /** Calls onStart of every callback; CommandService does it on the UI thread. */
    public void notifyStart() {
        for(Callback cb : new ArrayList<>(callbacks)) {
            cb.onStart();
        }
    }

    /** Calls onComplete of every callback with the result of run(). */
    public void notifyComplete() {
        for(Callback cb : new ArrayList<>(callbacks)) {
            cb.onComplete(status, resultTitle, resultMessage, new ArrayList<>(failedPaths));
        }
    }

    /** The recycle bin has room for items of local storage, the SD card and USB storage. */
    public static boolean supportsRecycleBin(FileManagerHost host) {
        if(!(host instanceof LocalFileHost) || host.getRequest() == null) {
            return false;
        }
        FileType t = host.getRequest().getType();
        return t != FileType.RECYCLE_BIN && t != FileType.RECYCLE_BIN_CARD && t != FileType.APP_CACHES;
    }

    public static FileManagerHost getRecycleBinHost() {
        return LocationManager.getHost(FileType.RECYCLE_BIN, 0);
    }

    // ---- running ----

    /**
     * Does the work on the calling thread with the given context (for strings and settings), then
     * sets the status, the result texts and the failed paths.
     */
    public void run(Context context) {
        if(context != null) {
            this.context = context;
        }
        try {
            prepare();
            if(manager != null) {
                manager.onTaskPrepared(this);
            }
            if(!cancelled) {
                execute();
            }
        } catch(Exception e) {
            fail(null, e);
        }
        finish();
    }

    private void prepare() throws Exception {
        switch(type) {
            case TYPE_EMPTY_RECYCLE_BIN:
                File bin = new File(srcHost.getRootPath());
                items = bin.isDirectory() ? srcHost.list(srcHost.getRootPath()) : new ArrayList<FileEntry>();
                countItems(srcHost, items);
                break;
            case TYPE_EXTRACT:
                countArchive();
                break;
            case TYPE_BACKUP_APPS:
                progress.setTotals(apps.size(), 0);
                break;
            case TYPE_SAVE_SHARED:
                long bytes = 0;
                for(ShareModel.ShareItem item : shareItems) {
                    bytes += Math.max(item.getSize(), 0);
                }
                progress.setTotals(shareItems.size(), bytes);
                break;
            case TYPE_RECYCLE:
            case TYPE_RESTORE:
                progress.setTotals(items.size(), 0);
                break;
            default:
                countItems(srcHost, items);
        }
    }

    private void execute() throws Exception {
        switch(type) {
            case TYPE_COPY:
            case TYPE_MOVE:
                beginUpdate(dstHost);
                try {
                    for(FileEntry item : items) {
                        if(cancelled) break;
                        try {
                            if(transfer(srcHost, item, dstHost, dstPath, type == TYPE_MOVE)) {
                                doneItems++;
                            }
                        } catch(Exception e) {
                            fail(item.getPath(), e);
                        }
                    }
                } finally {
                    endUpdate(dstHost);
                }
                break;
            case TYPE_DELETE:
            case TYPE_CLEAR_CACHE:
            case TYPE_EMPTY_RECYCLE_BIN:
                for(FileEntry item : items) {
                    if(cancelled) break;
                    if(deleteTree(srcHost, item)) {
                        doneItems++;
                        if(srcHost.getRequest() != null && srcHost.getRequest().getType() == FileType.RECYCLE_BIN) {
                            forgetOrigin(item.getPath());
                        }
                    }
                }
                break;
            case TYPE_RECYCLE:
                moveToRecycleBin();
                break;
            case TYPE_RESTORE:
                restoreItems();
                break;
            case TYPE_COMPRESS:
                compressItems();
                break;
            case TYPE_EXTRACT:
                beginUpdate(dstHost);
                try {
                    extractArchive();
                } finally {
                    endUpdate(dstHost);
                }
                break;
            case TYPE_BACKUP_APPS:
                backup();
                break;
            case TYPE_SAVE_SHARED:
                saveSharedItems();
                break;
        }
    }

    private void finish() {
        if(cancelled) {
            status = OperationStatus.CANCELLED;
        } else if(!failedPaths.isEmpty() || resultMessage != null) {
            status = OperationStatus.FAILURE;
        } else {
            status = OperationStatus.SUCCESS;
        }
        Context c = getContext();
        if(c != null) {
            String title = c.getString(titleRes());
            switch(status) {
                case SUCCESS:
                    resultTitle = c.getString(R.string.ops_result_success, c.getString(doneRes()), doneItems);
                    break;
                case FAILURE:
                    resultTitle = c.getString(R.string.ops_result_failure, title, Math.max(failedPaths.size(), 1));
                    break;
                default:
                    resultTitle = c.getString(R.string.ops_result_cancelled, title);
            }
        }
        finished = true;
    }

    private void fail(String path, Exception e) {
        if(path != null && !failedPaths.contains(path)) {
            failedPaths.add(path);
        }
        String msg = e == null ? null : e.getMessage();
        resultMessage = msg != null ? msg : e != null ? e.toString() : resultMessage;
    }

    private void progressChanged() {
        if(manager != null) {
            manager.onTaskProgress(this);
        }
    }

    private Context getContext() {
        return context != null ? context : LocationManager.getContext();
    }

    // ---- copy and move ----

    /**
     * Copies src (a file or a folder with all it holds) into dstDir of to, asking on a name clash,
     * and removes the source after a move. False when it was skipped or failed.
     */
    private boolean transfer(FileManagerHost from, FileEntry src, FileManagerHost to, String dstDir, boolean move) throws Exception {
        String name = src.getName();
        String target = PathUtils.join(dstDir, name);
        progress.setCurrent(name, src.getParentPath(), dstDir);
        progressChanged();
        boolean sameHost = sameLocation(from, to);
        boolean merge = false;
        if(sameHost && src.isDirectory() && isUnder(dstDir, src.getPath()) && !target.equals(src.getPath())) {
            ask(CONFLICT_SUBFOLDER, name, true);
            skip(from, src);
            return false;
        }
        if(to.exists(target)) {
            if(sameHost && target.equals(src.getPath())) {
                ask(CONFLICT_SAME_FILE, name, src.isDirectory());
                skip(from, src);
                return false;
            }
            FileEntry existing = to.getFile(target);
            if(existing.isDirectory() != src.isDirectory()) {
                ask(CONFLICT_OTHER_TYPE, name, src.isDirectory());
                skip(from, src);
                return false;
            }
            int answer = ask(CONFLICT_EXISTS, name, src.isDirectory());
            if(answer == ANSWER_RENAME) {
                name = uniqueName(to, dstDir, name);
                target = PathUtils.join(dstDir, name);
            } else if(answer == ANSWER_OVERWRITE) {
                if(src.isDirectory()) {
                    merge = true;
                } else {
                    to.delete(existing);
                }
            } else {
                skip(from, src);
                return false;
            }
        }
        if(move && !merge && from instanceof LocalFileHost && to instanceof LocalFileHost) {
            File source = ((LocalFileHost) from).toFile(src.getPath());
            File dest = ((LocalFileHost) to).toFile(target);
            long[] c = count(from, src);
            if(source.renameTo(dest)) {
                countDone(c);
                return true;
            }
        }
        return copyTree(from, src, to, dstDir, name, move);
    }

    /** Copies without asking: folders are created or merged, files replaced. */
    private boolean copyTree(FileManagerHost from, FileEntry src, FileManagerHost to, String dstDir, String name, boolean move) throws Exception {
        if(cancelled) return false;
        String target = PathUtils.join(dstDir, name);
        if(src.isDirectory()) {
            try {
                if(!to.exists(target)) {
                    to.createDirectory(dstDir, name);
                }
            } catch(Exception e) {
                fail(src.getPath(), e);
                skip(from, src);
                return false;
            }
            progress.itemDone();
            boolean all = true;
            List<FileEntry> children;
            try {
                children = from.list(src.getPath());
            } catch(Exception e) {
                fail(src.getPath(), e);
                return false;
            }
            for(FileEntry child : children) {
                if(cancelled) return false;
                progress.setCurrent(child.getName(), src.getPath(), target);
                if(to.exists(PathUtils.join(target, child.getName()))) {
                    if(!transfer(from, child, to, target, move)) all = false;
                } else if(!copyTree(from, child, to, target, child.getName(), move)) {
                    all = false;
                }
            }
            if(move && all && !cancelled) {
                try {
                    from.delete(src);
                } catch(Exception e) {
                    fail(src.getPath(), e);
                    return false;
                }
            }
            return all;
        }
        progress.setCurrent(src.getName(), src.getParentPath(), dstDir);
        try {
            InputStream in = from.openInputStream(src);
            try {
                OutputStream out = to.openOutputStream(dstDir, name);
                try {
                    pump(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if(cancelled) {
                removeQuietly(to, target);
                return false;
            }
            if(move) {
                from.delete(src);
            }
            progress.itemDone();
            progressChanged();
            return true;
        } catch(Exception e) {
            if(cancelled) {
                removeQuietly(to, target);
                return false;
            }
            fail(src.getPath(), e);
            progress.itemDone();
            return false;
        }
    }

    private void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        while(!cancelled && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            progress.addBytes(n);
            progressChanged();
        }
    }

    private int ask(int code, String name, boolean directory) {
        if(code == CONFLICT_EXISTS && answerForAll != 0) {
            return answerForAll;
        }
        Conflict conflict = new Conflict(code, name, directory, progress.getTotalCount() > 1);
        if(resolver != null && !cancelled) {
            resolver.resolve(this, conflict);
        }
        int action = conflict.action == ANSWER_OVERWRITE || conflict.action == ANSWER_RENAME ? conflict.action : ANSWER_SKIP;
        if(code == CONFLICT_EXISTS && conflict.forAll) {
            answerForAll = action;
        }
        return action;
    }

    /** Counts a skipped (or moved in one step) entry with all it holds as done. */
    private void skip(FileManagerHost host, FileEntry entry) {
        countDone(count(host, entry));
    }

    private void countDone(long[] c) {
        for(int i = 0; i < c[0]; i++) {
            progress.itemDone();
        }
        progress.addBytes(c[1]);
        progressChanged();
    }

    // ---- delete, recycle bin, restore ----

    /** Deletes a folder's contents first, so progress and cancel work file by file. */
    private boolean deleteTree(FileManagerHost host, FileEntry entry) {
        if(cancelled) return false;
        progress.setCurrent(entry.getName(), entry.getParentPath(), null);
        progressChanged();
        try {
            if(entry.isDirectory()) {
                for(FileEntry child : host.list(entry.getPath())) {
                    if(!deleteTree(host, child)) {
                        return false;
                    }
                }
            }
            host.delete(entry);
            progress.itemDone();
            progress.addBytes(entry.getLength());
            return true;
        } catch(Exception e) {
            fail(entry.getPath(), e);
            return false;
        }
    }

    private void moveToRecycleBin() {
        FileManagerHost bin = getRecycleBinHost();
        File binDir = new File(bin.getRootPath());
        binDir.mkdirs();
        for(FileEntry item : items) {
            if(cancelled) break;
            progress.setCurrent(item.getName(), item.getParentPath(), null);
            progressChanged();
            String name = item.getName();
            if(bin.exists(PathUtils.join(bin.getRootPath(), name))) {
                name = uniqueName(bin, bin.getRootPath(), name);
            }
            String binPath = new File(binDir, name).getAbsolutePath();
            try {
                File source = ((LocalFileHost) srcHost).toFile(item.getPath());
                if(!source.renameTo(new File(binPath))) {
                    if(!copyTree(srcHost, item, bin, bin.getRootPath(), name, true)) {
                        if(!cancelled) fail(item.getPath(), null);
                        continue;
                    }
                }
                rememberOrigin(binPath, source.getAbsolutePath());
                doneItems++;
            } catch(Exception e) {
                fail(item.getPath(), e);
            }
            progress.itemDone();
        }
    }

    private void restoreItems() {
        FileManagerHost bin = getRecycleBinHost();
        for(FileEntry item : items) {
            if(cancelled) break;
            progress.setCurrent(item.getName(), item.getParentPath(), null);
            progressChanged();
            String origin = getOrigin(item.getPath());
            if(origin == null) {
                failedPaths.add(item.getPath());
                Context c = getContext();
                resultMessage = c != null ? c.getString(R.string.ops_error_no_origin) : resultMessage;
                progress.itemDone();
                continue;
            }
            File target = new File(origin);
            File parent = target.getParentFile();
            if(parent != null) {
                parent.mkdirs();
            }
            FileManagerHost host = LocationManager.forPath(parent != null ? parent.getAbsolutePath() : origin);
            String name = target.getName();
            if(target.exists()) {
                if(target.isDirectory() != item.isDirectory()) {
                    ask(CONFLICT_OTHER_TYPE, name, item.isDirectory());
                    progress.itemDone();
                    continue;
                }
                int answer = ask(CONFLICT_EXISTS, name, item.isDirectory());
                if(answer == ANSWER_RENAME) {
                    name = uniqueName(host, target.getParent(), name);
                } else if(answer == ANSWER_OVERWRITE) {
                    try {
                        host.delete(host.getFile(target.getAbsolutePath()));
                    } catch(Exception e) {
                        fail(item.getPath(), e);
                        progress.itemDone();
                        continue;
                    }
                } else {
                    progress.itemDone();
                    continue;
                }
            }
            try {
                File source = ((LocalFileHost) bin).toFile(item.getPath());
                File dest = new File(target.getParentFile(), name);
                if(source.renameTo(dest) || copyTree(bin, item, host, dest.getParent(), name, true)) {
                    forgetOrigin(item.getPath());
                    doneItems++;
                } else if(!cancelled) {
                    fail(item.getPath(), null);
                }
            } catch(Exception e) {
                fail(item.getPath(), e);
            }
            progress.itemDone();
        }
    }

    private SharedPreferences origins() {
        Context c = getContext();
        return c == null ? null : c.getSharedPreferences(ORIGINS_PREFS, Context.MODE_PRIVATE);
    }

    private void rememberOrigin(String binPath, String originalPath) {
        SharedPreferences prefs = origins();
        if(prefs != null) {
            prefs.edit().putString(binPath, originalPath).apply();
        }
    }

    private String getOrigin(String binPath) {
        SharedPreferences prefs = origins();
        return prefs == null ? null : prefs.getString(binPath, null);
    }

    private void forgetOrigin(String binPath) {
        SharedPreferences prefs = origins();
        if(prefs != null) {
            prefs.edit().remove(binPath).apply();
        }
    }

    // ---- compress and extract ----

    private void compressItems() throws Exception {
        String name = zipName;
        String target = PathUtils.join(dstPath, name);
        progress.setCurrent(name, null, dstPath);
        if(dstHost.exists(target)) {
            int answer = ask(CONFLICT_EXISTS, name, false);
            if(answer == ANSWER_RENAME) {
                name = uniqueName(dstHost, dstPath, name);
                target = PathUtils.join(dstPath, name);
            } else if(answer == ANSWER_OVERWRITE) {
                dstHost.delete(dstHost.getFile(target));
            } else {
                return;
            }
        }
        boolean ok = false;
        ZipOutputStream zip = new ZipOutputStream(dstHost.openOutputStream(dstPath, name));
        try {
            for(FileEntry item : items) {
                if(cancelled) break;
                addToZip(zip, item, "");
                doneItems++;
            }
            ok = !cancelled;
        } finally {
            try {
                zip.close();
            } catch(IOException e) {
                if(ok) throw e;
            }
            if(!ok) {
                removeQuietly(dstHost, target);
            }
        }
    }

    private void addToZip(ZipOutputStream zip, FileEntry entry, String prefix) throws Exception {
        if(cancelled) return;
        progress.setCurrent(entry.getName(), entry.getParentPath(), null);
        progressChanged();
        String name = prefix + entry.getName();
        if(entry.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            progress.itemDone();
            for(FileEntry child : srcHost.list(entry.getPath())) {
                addToZip(zip, child, name + "/");
            }
            return;
        }
        ZipEntry ze = new ZipEntry(name);
        if(entry.lastModified() > 0) {
            ze.setTime(entry.lastModified());
        }
        zip.putNextEntry(ze);
        InputStream in = srcHost.openInputStream(entry);
        try {
            pump(in, zip);
        } finally {
            in.close();
        }
        zip.closeEntry();
        progress.itemDone();
    }

    /** The path inside the archive below the chosen entry's parent, or null when not chosen. */
    private String selectedName(String entryName) {
        String name = stripSlashes(entryName.replace('\\', '/'));
        if(extractPaths == null) {
            return name;
        }
        String archivePrefix = stripSlashes(archivePath == null ? "" : archivePath) + "/";
        for(String p : extractPaths) {
            String path = stripSlashes(p);
            if(path.startsWith(archivePrefix)) {
                path = path.substring(archivePrefix.length());
            }
            if(name.equals(path) || name.startsWith(path + "/")) {
                int slash = path.lastIndexOf('/');
                return slash < 0 ? name : name.substring(slash + 1);
            }
        }
        return null;
    }

    private ZipInputStream openArchive() throws Exception {
        FileEntry archive = srcHost.getFile(archivePath);
        return new ZipInputStream(srcHost.openInputStream(archive));
    }

    private void countArchive() throws Exception {
        int count = 0;
        long bytes = 0;
        boolean sizesKnown = true;
        ZipInputStream zin = openArchive();
        try {
            ZipEntry ze;
            while(!cancelled && (ze = zin.getNextEntry()) != null) {
                if(selectedName(ze.getName()) == null) continue;
                count++;
                if(ze.getSize() >= 0) {
                    bytes += ze.getSize();
                } else if(!ze.isDirectory()) {
                    sizesKnown = false;
                }
            }
        } finally {
            zin.close();
        }
        progress.setTotals(count, sizesKnown ? bytes : 0);
    }

    private void extractArchive() throws Exception {
        Set<String> madeDirs = new HashSet<>();
        ZipInputStream zin = openArchive();
        try {
            ZipEntry ze;
            while(!cancelled && (ze = zin.getNextEntry()) != null) {
                String rel = selectedName(ze.getName());
                if(rel == null) continue;
                List<String> segments = new ArrayList<>();
                for(String s : rel.split("/")) {
                    if(s.length() > 0 && !s.equals(".") && !s.equals("..")) segments.add(s);
                }
                if(segments.isEmpty()) {
                    progress.itemDone();
                    continue;
                }
                String fileName = ze.isDirectory() ? null : segments.remove(segments.size() - 1);
                progress.setCurrent(fileName != null ? fileName : segments.get(segments.size() - 1), archivePath, dstPath);
                progressChanged();
                String dir = makeDirs(segments, madeDirs);
                if(dir == null) {
                    failedPaths.add(ze.getName());
                    progress.itemDone();
                    continue;
                }
                if(fileName != null && extractFile(zin, ze, dir, fileName)) {
                    doneItems++;
                }
                progress.itemDone();
            }
        } finally {
            zin.close();
        }
    }

    /** Creates dstPath/segments as needed; null when a file is in the way. */
    private String makeDirs(List<String> segments, Set<String> madeDirs) throws Exception {
        String dir = dstPath;
        for(String s : segments) {
            String next = PathUtils.join(dir, s);
            if(!madeDirs.contains(next)) {
                if(dstHost.exists(next)) {
                    if(!dstHost.getFile(next).isDirectory()) {
                        ask(CONFLICT_OTHER_TYPE, s, true);
                        return null;
                    }
                } else {
                    dstHost.createDirectory(dir, s);
                }
                madeDirs.add(next);
            }
            dir = next;
        }
        return dir;
    }

    /** Writes one archive file to dir/name; false when it was skipped or failed. */
    private boolean extractFile(ZipInputStream zin, ZipEntry ze, String dir, String name) throws Exception {
        String target = PathUtils.join(dir, name);
        if(dstHost.exists(target)) {
            FileEntry existing = dstHost.getFile(target);
            if(existing.isDirectory()) {
                ask(CONFLICT_OTHER_TYPE, name, false);
                return false;
            }
            int answer = ask(CONFLICT_EXISTS, name, false);
            if(answer == ANSWER_RENAME) {
                name = uniqueName(dstHost, dir, name);
                target = PathUtils.join(dir, name);
            } else if(answer == ANSWER_OVERWRITE) {
                dstHost.delete(existing);
            } else {
                if(ze.getSize() > 0) progress.addBytes(ze.getSize());
                return false;
            }
        }
        try {
            OutputStream out = dstHost.openOutputStream(dir, name);
            try {
                pump(zin, out);
            } finally {
                out.close();
            }
            if(cancelled) {
                removeQuietly(dstHost, target);
                return false;
            }
            return true;
        } catch(Exception e) {
            fail(ze.getName(), e);
            return false;
        }
    }

    // ---- apps and shared items ----

    private void backup() {
        Context c = getContext();
        PackageManager pm = c == null ? null : c.getPackageManager();
        File dir = BackupManager.getBackupDir();
        dir.mkdirs();
        for(AppInfo app : apps) {
            if(cancelled) break;
            String pkg = app.getPackageName();
            progress.setCurrent(pkg + ".apk", null, dir.getAbsolutePath());
            progressChanged();
            File target = new File(dir, pkg + ".apk");
            try {
                if(pm == null) {
                    throw new IOException("no context");
                }
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                File apk = new File(info.sourceDir);
                progress.addTotals(0, apk.length());
                InputStream in = new FileInputStream(apk);
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        pump(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if(cancelled) {
                    target.delete();
                } else {
                    doneItems++;
                }
            } catch(Exception e) {
                target.delete();
                fail(pkg, e);
            }
            progress.itemDone();
        }
    }

    private void saveSharedItems() {
        for(ShareModel.ShareItem item : shareItems) {
            if(cancelled) break;
            String name = item.getName();
            progress.setCurrent(name, null, dstPath);
            progressChanged();
            try {
                String target = PathUtils.join(dstPath, name);
                boolean write = true;
                if(dstHost.exists(target)) {
                    int answer = ask(CONFLICT_EXISTS, name, false);
                    if(answer == ANSWER_RENAME) {
                        name = uniqueName(dstHost, dstPath, name);
                    } else if(answer != ANSWER_OVERWRITE) {
                        write = false;
                    }
                }
                if(write) {
                    item.saveTo(dstHost, dstPath, name, this);
                    if(cancelled) {
                        removeQuietly(dstHost, PathUtils.join(dstPath, name));
                    } else {
                        doneItems++;
                    }
                }
            } catch(Exception e) {
                fail(item.getName(), e);
            } finally {
                item.close();
            }
            progress.itemDone();
        }
    }

    /** Copies a shared item's stream into out, counting progress; used by ShareItem.saveTo. */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        pump(in, out);
    }

    // ---- helpers ----

    private int titleRes() {
        switch(type) {
            case TYPE_COPY: return R.string.ops_title_copy;
            case TYPE_MOVE: return R.string.ops_title_move;
            case TYPE_EXTRACT: return R.string.ops_title_extract;
            case TYPE_DELETE: return R.string.ops_title_delete;
            case TYPE_RECYCLE: return R.string.ops_title_recycle;
            case TYPE_COMPRESS: return R.string.ops_title_compress;
            case TYPE_EMPTY_RECYCLE_BIN: return R.string.ops_title_empty_recycle_bin;
            case TYPE_CLEAR_CACHE: return R.string.ops_title_clear_cache;
            case TYPE_RESTORE: return R.string.ops_title_restore;
            case TYPE_BACKUP_APPS: return R.string.ops_title_backup;
            default: return R.string.ops_title_save;
        }
    }

    private int doneRes() {
        switch(type) {
            case TYPE_COPY: return R.string.ops_done_copy;
            case TYPE_MOVE: return R.string.ops_done_move;
            case TYPE_EXTRACT: return R.string.ops_done_extract;
            case TYPE_DELETE: return R.string.ops_done_delete;
            case TYPE_RECYCLE: return R.string.ops_done_recycle;
            case TYPE_COMPRESS: return R.string.ops_done_compress;
            case TYPE_EMPTY_RECYCLE_BIN: return R.string.ops_done_empty_recycle_bin;
            case TYPE_CLEAR_CACHE: return R.string.ops_done_clear_cache;
            case TYPE_RESTORE: return R.string.ops_done_restore;
            case TYPE_BACKUP_APPS: return R.string.ops_done_backup;
            default: return R.string.ops_done_save;
        }
    }

    private void countItems(FileManagerHost host, List<FileEntry> entries) {
        int units = 0;
        long bytes = 0;
        for(FileEntry e : entries) {
            long[] c = count(host, e);
            units += c[0];
            bytes += c[1];
        }
        progress.setTotals(units, bytes);
    }

    /** {entries, bytes} of an entry and all it holds. */
    private long[] count(FileManagerHost host, FileEntry entry) {
        long[] result = {1, entry.isDirectory() ? 0 : Math.max(entry.getLength(), 0)};
        if(entry.isDirectory() && !cancelled) {
            try {
                for(FileEntry child : host.list(entry.getPath())) {
                    long[] c = count(host, child);
                    result[0] += c[0];
                    result[1] += c[1];
                }
            } catch(Exception e) {
                // an unreadable folder counts as one entry; copying it reports the error
            }
        }
        return result;
    }

    /** "name (1).ext", "name (2).ext" ... the first that does not exist in dir. */
    static String uniqueName(FileManagerHost host, String dir, String name) {
        String base = PathUtils.removeExtension(name);
        String ext = PathUtils.getExtension(name);
        for(int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + (ext.length() > 0 ? "." + ext : "");
            if(!host.exists(PathUtils.join(dir, candidate))) {
                return candidate;
            }
        }
    }

    private static boolean sameLocation(FileManagerHost a, FileManagerHost b) {
        return a == b || (a.getRequest() != null && a.getRequest().equals(b.getRequest()));
    }

    private static boolean isUnder(String path, String ancestor) {
        return path.equals(ancestor) || path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
    }

    private static String stripSlashes(String s) {
        int start = 0;
        int end = s.length();
        while(start < end && s.charAt(start) == '/') start++;
        while(end > start && s.charAt(end - 1) == '/') end--;
        return s.substring(start, end);
    }

    private static void removeQuietly(FileManagerHost host, String path) {
        try {
            if(host.exists(path)) {
                host.delete(host.getFile(path));
            }
        } catch(Exception e) {
            // the partial file stays; nothing more to do
        }
    }

    private static void beginUpdate(FileManagerHost host) {
        if(host != null) host.beginUpdate();
    }

    private static void endUpdate(FileManagerHost host) {
        if(host != null) host.endUpdate();
    }
}

/*
 * Carries out one copy, move, extract, delete, recycle, restore, compress, app backup or
 * shared-save operation and tracks its progress and result. A static factory fixes the type and
 * inputs. run() then calls prepare() to fill the totals in TaskProgress, tells the manager, runs
 * execute() for the type's work, and calls finish() to turn cancelled, failedPaths and
 * resultMessage into a status and a result title. While working, the task reports through its
 * CommandService: progressChanged for progress, and resolve for name clashes, whose answers it
 * reads back from a Conflict. An error on one entry is recorded and the rest go on; cancel() sets
 * a volatile flag that is checked between entries and between buffer writes.
 */
package com.manager.smart.task;

import android.content.Context;
import android.content.SharedPreferences;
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

/** One file operation; run() works on the calling thread, CommandService calls it on a worker thread. */
public class FileTask implements TaskStatus {

    /**
     * onStart runs on whatever thread calls notifyStart. onComplete receives the final status,
     * title, message and a copy of the failed paths.
     */
    public interface Callback {
        void onStart();

        void onComplete(OperationStatus status, String title, String message, ArrayList<String> paths);
    }

    /**
     * One question for the user. resolve fills in action and forAll through answer(); when nobody
     * answers, action stays ANSWER_SKIP.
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

        public void answer(int action, boolean forAll) {
            this.action = action;
            this.forAll = forAll;
        }
    }

    // Codes as ProgressDialogFragment reads them; 6 and 8 are not used.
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

    // FileConflictDialog's errCode and action values.
    public static final int CONFLICT_EXISTS = 1;
    public static final int CONFLICT_OTHER_TYPE = 2;
    public static final int CONFLICT_SUBFOLDER = 3;
    public static final int CONFLICT_SAME_FILE = 4;

    public static final int ANSWER_SKIP = 2;
    public static final int ANSWER_RENAME = 3;
    public static final int ANSWER_OVERWRITE = 4;

    /**
     * Both arrays are indexed by type, so their order must follow the TYPE_ codes; for example,
     * TYPE_RESTORE (10) reads the eleventh entry.
     */
    private static final int[] TITLES = {R.string.ops_title_copy, R.string.ops_title_move, R.string.ops_title_extract,
            R.string.ops_title_delete, R.string.ops_title_recycle, R.string.ops_title_compress, 0,
            R.string.ops_title_empty_recycle_bin, 0, R.string.ops_title_clear_cache, R.string.ops_title_restore,
            R.string.ops_title_backup, R.string.ops_title_save};
    private static final int[] DONE = {R.string.ops_done_copy, R.string.ops_done_move, R.string.ops_done_extract,
            R.string.ops_done_delete, R.string.ops_done_recycle, R.string.ops_done_compress, 0,
            R.string.ops_done_empty_recycle_bin, 0, R.string.ops_done_clear_cache, R.string.ops_done_restore,
            R.string.ops_done_backup, R.string.ops_done_save};

    /** The original path of each recycle-bin item by its path in the bin; a null value removes one. */
    private static final String ORIGINS_PREFS = "recycle_bin_origins";
    /**
     * Each read moves up to 64 KiB, and progress is reported after every chunk.
     */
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

    /**
     * cancelled is set from other threads through cancel() and polled by the worker. finished is
     * read by CommandService.isInUse from other threads.
     */
    private volatile boolean cancelled;
    private volatile boolean finished;
    private CommandService manager;
    private Context context;
    /**
     * Stays 0 until the user answers an existing-name clash with apply-to-all; from then on that
     * answer is reused without asking.
     */
    private int answerForAll;
    /**
     * CommandService reads this to decide whether a failure dialog is shown.
     */
    private boolean reportFailure = true;

    private OperationStatus status;
    private String resultTitle;
    private String resultMessage;
    private final ArrayList<String> failedPaths = new ArrayList<>();
    /** Archive folders skipped at a clash: what they hold is skipped with them. */
    private final Set<String> skippedDirs = new HashSet<>();
    /**
     * Counts finished top-level items, extracted files, backed-up apps or saved items; the success
     * title shows this number.
     */
    private int doneItems;

    private FileTask(int type, FileManagerHost src, List<FileEntry> items, FileManagerHost dst, String dstPath) {
        this.type = type;
        this.srcHost = src;
        if (items != null) {
            // The caller's list is copied, so later changes to it do not reach the task.
            this.items = new ArrayList<>(items);
        }
        this.dstHost = dst;
        this.dstPath = dstPath;
    }

    public static FileTask copy(FileManagerHost src, List<FileEntry> items, FileManagerHost dst, String dstPath, boolean move) {
        return new FileTask(move ? TYPE_MOVE : TYPE_COPY, src, items, dst, dstPath);
    }

    public static FileTask delete(FileManagerHost host, List<FileEntry> items, boolean toRecycleBin) {
        // A bin request on a host that cannot recycle becomes a permanent delete.
        return new FileTask(toRecycleBin && supportsRecycleBin(host) ? TYPE_RECYCLE : TYPE_DELETE, host, items, null, null);
    }

    public static FileTask clearCaches(FileManagerHost host, List<FileEntry> items) {
        return new FileTask(TYPE_CLEAR_CACHE, host, items, null, null);
    }

    public static FileTask emptyRecycleBin() {
        return new FileTask(TYPE_EMPTY_RECYCLE_BIN, getRecycleBinHost(), null, null, null);
    }

    public static FileTask restore(List<FileEntry> items) {
        return new FileTask(TYPE_RESTORE, getRecycleBinHost(), items, null, null);
    }

    public static FileTask compress(FileManagerHost host, List<FileEntry> items, String dstDir, String zipName) {
        // The archive is written to the same host the items come from.
        FileTask task = new FileTask(TYPE_COMPRESS, host, items, host, dstDir);
        task.zipName = zipName;
        return task;
    }

    /** paths: entries inside the archive (e.g. "/dir/a.txt") to extract with what they hold; null for all. */
    public static FileTask extract(FileManagerHost src, String archivePath, List<String> paths, FileManagerHost dst, String dstPath) {
        FileTask task = new FileTask(TYPE_EXTRACT, src, null, dst, dstPath);
        task.archivePath = archivePath;
        task.extractPaths = paths == null ? null : new ArrayList<>(paths);
        return task;
    }

    public static FileTask backupApps(List<AppInfo> apps) {
        FileTask task = new FileTask(TYPE_BACKUP_APPS, null, null, null, null);
        task.apps = new ArrayList<>(apps);
        return task;
    }

    public static FileTask saveShared(List<ShareModel.ShareItem> shareItems, FileManagerHost dst, String dstPath) {
        FileTask task = new FileTask(TYPE_SAVE_SHARED, null, null, dst, dstPath);
        task.shareItems = new ArrayList<>(shareItems);
        return task;
    }

    public int getOperationType() {
        return type;
    }

    public CharSequence getTitle() {
        Context c = getContext();
        // Empty while the task has no context.
        return c == null ? "" : c.getString(TITLES[type]);
    }

    public TaskProgress getProgress() {
        return progress;
    }

    public CommandService getTaskManager() {
        return manager;
    }

    public void setTaskManager(CommandService manager) {
        this.manager = manager;
        if (manager != null) {
            // The service doubles as the Context used for strings and preferences.
            context = manager;
        }
    }

    public void addCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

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

    public void notifyStart() {
        for (Callback cb : callbacks) {
            cb.onStart();
        }
    }

    public void notifyComplete() {
        for (Callback cb : callbacks) {
            // Each callback gets its own copy of failedPaths.
            cb.onComplete(status, resultTitle, resultMessage, new ArrayList<>(failedPaths));
        }
    }

    public static boolean supportsRecycleBin(FileManagerHost host) {
        // Only a local host with a request can recycle, and not when that request is the bin
        // itself or app caches.
        if (!(host instanceof LocalFileHost) || host.getRequest() == null) {
            return false;
        }
        FileType t = host.getRequest().getType();
        return t != FileType.RECYCLE_BIN && t != FileType.RECYCLE_BIN_CARD && t != FileType.APP_CACHES;
    }

    public static FileManagerHost getRecycleBinHost() {
        return LocationManager.getHost(FileType.RECYCLE_BIN, 0);
    }

    /**
     * Runs the whole task on the calling thread and never throws: any exception from prepare or
     * execute is recorded by fail, and the task still finishes. The manager learns the totals only
     * after prepare, and a task cancelled during prepare skips execute.
     */
    public void run(Context context) {
        if (context != null) {
            this.context = context;
        }
        try {
            prepare();
            if (manager != null) {
                manager.onTaskPrepared(this);
            }
            if (!cancelled) {
                execute();
            }
        } catch (Exception e) {
            fail(null, e);
        }
        finish();
    }

    private void prepare() throws Exception {
        switch (type) {
            case TYPE_EMPTY_RECYCLE_BIN:
                String root = srcHost.getRootPath();
                // A bin folder that does not exist yet means there is nothing to delete.
                items = new File(root).isDirectory() ? srcHost.list(root) : new ArrayList<>();
                countItems(srcHost, items);
                break;
            case TYPE_EXTRACT:
                // The archive is read twice: once here to count the chosen entries, and once in
                // execute to write them.
                readArchive(false);
                break;
            case TYPE_BACKUP_APPS:
                progress.setTotals(apps.size(), 0);
                break;
            case TYPE_SAVE_SHARED:
                long bytes = 0;
                for (ShareModel.ShareItem item : shareItems) {
                    // Items of unknown (negative) size add 0 to the byte total.
                    bytes += Math.max(item.getSize(), 0);
                }
                progress.setTotals(shareItems.size(), bytes);
                break;
            case TYPE_RECYCLE:
            case TYPE_RESTORE:
                // Recycle and restore count only top-level items, with no byte total.
                progress.setTotals(items.size(), 0);
                break;
            default:
                countItems(srcHost, items);
        }
    }

    private void execute() throws Exception {
        switch (type) {
            case TYPE_COPY:
            case TYPE_MOVE:
            case TYPE_EXTRACT:
                // beginUpdate and endUpdate bracket all writes to the destination; the finally
                // makes sure endUpdate runs even when the loop throws.
                dstHost.beginUpdate();
                try {
                    if (type == TYPE_EXTRACT) {
                        readArchive(true);
                    }
                    for (FileEntry item : items) {
                        if (cancelled) break;
                        try {
                            if (transfer(srcHost, item, dstHost, dstPath, type == TYPE_MOVE)) {
                                // Only fully transferred top-level items count; a skipped item, or
                                // a folder with one failed child, does not.
                                doneItems++;
                            }
                        } catch (Exception e) {
                            fail(item.getPath(), e);
                        }
                    }
                } finally {
                    dstHost.endUpdate();
                }
                break;
            case TYPE_DELETE:
            case TYPE_CLEAR_CACHE:
            case TYPE_EMPTY_RECYCLE_BIN:
                for (FileEntry item : items) {
                    if (cancelled) break;
                    if (deleteTree(srcHost, item)) {
                        doneItems++;
                        // Deleting from the bin also drops each item's saved original path.
                        if (srcHost.getRequest() != null && srcHost.getRequest().getType() == FileType.RECYCLE_BIN) {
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
            case TYPE_BACKUP_APPS:
                backup();
                break;
            case TYPE_SAVE_SHARED:
                saveSharedItems();
                break;
        }
    }

    private void finish() {
        // A cancel wins over a failure. Any failed path, or an error message without one, means
        // FAILURE; for example, 2 failed paths give a title with count 2, and a message-only
        // failure shows count 1.
        status = cancelled ? OperationStatus.CANCELLED
                : !failedPaths.isEmpty() || resultMessage != null ? OperationStatus.FAILURE : OperationStatus.SUCCESS;
        Context c = getContext();
        if (c != null) {
            String title = c.getString(TITLES[type]);
            resultTitle = status == OperationStatus.SUCCESS
                    ? c.getString(R.string.ops_result_success, c.getString(DONE[type]), doneItems)
                    : status == OperationStatus.FAILURE
                    ? c.getString(R.string.ops_result_failure, title, Math.max(failedPaths.size(), 1))
                    : c.getString(R.string.ops_result_cancelled, title);
        }
        finished = true;
    }

    private void fail(String path, Exception e) {
        if (path != null && !failedPaths.contains(path)) {
            failedPaths.add(path);
        }
        if (e != null) {
            // Only the latest error's message is kept.
            resultMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private void progressChanged() {
        if (manager != null) {
            manager.onTaskProgress(this);
        }
    }

    private void showCurrent(String fileName, String sourcePath, String destinationPath) {
        progress.setCurrent(fileName, sourcePath, destinationPath);
        progressChanged();
    }

    private Context getContext() {
        // Falls back to LocationManager's context when neither the manager nor run() supplied one.
        return context != null ? context : LocationManager.getContext();
    }

    /** Copies or moves src with all it holds into dstDir of to, asking on a clash; false when skipped or failed. */
    private boolean transfer(FileManagerHost from, FileEntry src, FileManagerHost to, String dstDir, boolean move) throws Exception {
        String name = src.getName();
        String target = PathUtils.join(dstDir, name);
        showCurrent(name, src.getParentPath(), dstDir);
        boolean sameHost = sameLocation(from, to);
        boolean merge = false;
        // On the same location a folder cannot go into itself or below itself; for example, moving
        // /a into /a/b is skipped as SUBFOLDER. When the target equals the source path, the
        // same-file check below handles it instead.
        if (sameHost && src.isDirectory() && isUnder(dstDir, src.getPath()) && !target.equals(src.getPath())) {
            return skip(from, src, CONFLICT_SUBFOLDER, name, true);
        }
        if (to.exists(target)) {
            // Copying an entry onto itself on the same location is refused.
            if (sameHost && target.equals(src.getPath())) {
                return skip(from, src, CONFLICT_SAME_FILE, name, src.isDirectory());
            }
            FileEntry existing = to.getFile(target);
            // A file and a folder with the same name never replace each other.
            if (existing.isDirectory() != src.isDirectory()) {
                return skip(from, src, CONFLICT_OTHER_TYPE, name, existing.isDirectory());
            }
            String chosen = askExisting(to, dstDir, name, src.isDirectory());
            if (chosen == null) {
                // Code 0 skips without asking again and only counts the entry as done.
                return skip(from, src, 0, name, false);
            } else if (!chosen.equals(name)) {
                name = chosen;
                target = PathUtils.join(dstDir, name);
            } else if (src.isDirectory()) {
                merge = true;
            } else {
                // Overwriting a file deletes the old one first, while overwriting a folder merges
                // into it.
                to.delete(existing);
            }
        }
        // A move between local hosts first tries an instant rename. The entry is counted before
        // renaming, because afterwards it is gone from the source. A merge never renames, since
        // the target folder already exists.
        if (move && !merge && from instanceof LocalFileHost && to instanceof LocalFileHost) {
            File source = ((LocalFileHost) from).toFile(src.getPath());
            long[] c = count(from, src);
            if (source.renameTo(((LocalFileHost) to).toFile(target))) {
                countDone(c);
                return true;
            }
        }
        // When the rename fails, or the hosts are not local, the move falls back to copying and
        // then deleting.
        return copyTree(from, src, to, dstDir, name, move);
    }

    /** Copies without asking: folders are created or merged, files replaced. */
    private boolean copyTree(FileManagerHost from, FileEntry src, FileManagerHost to, String dstDir, String name, boolean move) throws Exception {
        if (cancelled) return false;
        String target = PathUtils.join(dstDir, name);
        if (src.isDirectory()) {
            List<FileEntry> children;
            try {
                if (!to.exists(target)) {
                    to.createDirectory(dstDir, name);
                }
            } catch (Exception e) {
                fail(src.getPath(), e);
                // A folder that cannot be created is recorded as failed, and its whole contents
                // are counted as done.
                return skip(from, src, 0, name, false);
            }
            // The folder counts as one item once it exists at the target.
            progress.itemDone();
            try {
                children = from.list(src.getPath());
            } catch (Exception e) {
                fail(src.getPath(), e);
                return false;
            }
            boolean all = true;
            for (FileEntry child : children) {
                if (cancelled) return false;
                progress.setCurrent(child.getName(), src.getPath(), target);
                // Children that already exist at the target go through transfer, which asks about
                // each clash; new children are copied directly. all stays true only if every child
                // succeeded.
                all &= to.exists(PathUtils.join(target, child.getName())) ? transfer(from, child, to, target, move)
                        : copyTree(from, child, to, target, child.getName(), move);
            }
            // A moved folder leaves the source only when every child made it across, so a partial
            // move keeps the rest at the source.
            if (move && all && !cancelled) {
                try {
                    from.delete(src);
                } catch (Exception e) {
                    fail(src.getPath(), e);
                    return false;
                }
            }
            return all;
        }
        progress.setCurrent(src.getName(), src.getParentPath(), dstDir);
        try {
            try (InputStream in = from.openInputStream(src); OutputStream out = to.openOutputStream(dstDir, name)) {
                pump(in, out);
            }
            // A cancel during pump leaves a partial file, which falls through to removeQuietly
            // below.
            if (!cancelled) {
                if (move) {
                    from.delete(src);
                }
                progress.itemDone();
                progressChanged();
                return true;
            }
        } catch (Exception e) {
            if (!cancelled) {
                fail(src.getPath(), e);
                progress.itemDone();
                // A move whose source stays (it could not be removed) leaves no copy behind.
                if (!move) {
                    return false;
                }
            }
        }
        // Reached on a cancel or a failed move: whatever was written at the target is removed.
        removeQuietly(to, target);
        return false;
    }

    private void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        // Stops at the end of the stream or on cancel; each chunk adds its bytes and reports
        // progress.
        while (!cancelled && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            progress.addBytes(n);
            progressChanged();
        }
    }

    private int ask(int code, String name, boolean directory) {
        // Only EXISTS clashes use a stored apply-to-all answer; other codes are always asked.
        if (code == CONFLICT_EXISTS && answerForAll != 0) {
            return answerForAll;
        }
        // Apply-to-all is offered only when the task holds more than one entry in total.
        Conflict conflict = new Conflict(code, name, directory, progress.getTotalCount() > 1);
        if (manager != null && !cancelled) {
            manager.resolve(this, conflict);
        }
        // Any answer other than overwrite or rename, including no answer at all, counts as skip.
        int action = conflict.action == ANSWER_OVERWRITE || conflict.action == ANSWER_RENAME ? conflict.action : ANSWER_SKIP;
        if (code == CONFLICT_EXISTS && conflict.forAll) {
            // For example, rename chosen with apply-to-all makes every later EXISTS clash return
            // ANSWER_RENAME without a dialog.
            answerForAll = action;
        }
        return action;
    }

    /** Asks about the existing dir/name: the same name to overwrite, a free one to rename, null to skip. */
    private String askExisting(FileManagerHost host, String dir, String name, boolean directory) {
        int answer = ask(CONFLICT_EXISTS, name, directory);
        // Rename picks the first free "name (n)" in dir through uniqueName; no name is typed by
        // the user.
        return answer == ANSWER_RENAME ? uniqueName(host, dir, name) : answer == ANSWER_OVERWRITE ? name : null;
    }

    /** Asks code unless 0, then counts the entry with all it holds as done; always false. */
    private boolean skip(FileManagerHost host, FileEntry entry, int code, String name, boolean directory) {
        if (code != 0) {
            ask(code, name, directory);
        }
        // Counting the skipped tree as done keeps the done count moving toward the total.
        countDone(count(host, entry));
        return false;
    }

    private void countDone(long[] c) {
        // Calls itemDone c[0] times, then adds all bytes at once and reports progress once.
        for (int i = 0; i < c[0]; i++) {
            progress.itemDone();
        }
        progress.addBytes(c[1]);
        progressChanged();
    }

    /** Deletes a folder's contents first, so progress and cancel work file by file. */
    private boolean deleteTree(FileManagerHost host, FileEntry entry) {
        if (cancelled) return false;
        showCurrent(entry.getName(), entry.getParentPath(), null);
        try {
            if (entry.isDirectory()) {
                for (FileEntry child : host.list(entry.getPath())) {
                    // Stops at the first child that fails, leaving the folder and its remaining
                    // children in place.
                    if (!deleteTree(host, child)) {
                        return false;
                    }
                }
            }
            host.delete(entry);
            progress.itemDone();
            progress.addBytes(entry.getLength());
            return true;
        } catch (Exception e) {
            fail(entry.getPath(), e);
            return false;
        }
    }

    private void moveToRecycleBin() {
        FileManagerHost bin = getRecycleBinHost();
        String root = bin.getRootPath();
        File binDir = new File(root);
        // Creates the bin folder on first use.
        binDir.mkdirs();
        for (FileEntry item : items) {
            if (cancelled) break;
            showCurrent(item.getName(), item.getParentPath(), null);
            String name = item.getName();
            if (bin.exists(PathUtils.join(root, name))) {
                // A name already taken in the bin gets a " (n)" suffix, so items with the same
                // name from different folders stay apart.
                name = uniqueName(bin, root, name);
            }
            String binPath = new File(binDir, name).getAbsolutePath();
            try {
                // The cast holds because the delete factory only picks TYPE_RECYCLE when
                // supportsRecycleBin, which requires a LocalFileHost.
                File source = ((LocalFileHost) srcHost).toFile(item.getPath());
                // Tries a rename first and, if that fails, a copy into the bin that removes the
                // source. The item fails only when both fail, and then no origin is recorded.
                if (!source.renameTo(new File(binPath)) && !copyTree(srcHost, item, bin, root, name, true)) {
                    if (!cancelled) fail(item.getPath(), null);
                    continue;
                }
                // Stores the bin path against the original absolute path so that restore can put
                // the item back.
                rememberOrigin(binPath, source.getAbsolutePath());
                doneItems++;
            } catch (Exception e) {
                fail(item.getPath(), e);
            }
            progress.itemDone();
        }
    }

    private void restoreItems() {
        FileManagerHost bin = getRecycleBinHost();
        for (FileEntry item : items) {
            if (cancelled) break;
            showCurrent(item.getName(), item.getParentPath(), null);
            String origin = getOrigin(item.getPath());
            // Without a recorded original path the item fails with the no-origin message.
            if (origin == null) {
                failedPaths.add(item.getPath());
                Context c = getContext();
                resultMessage = c != null ? c.getString(R.string.ops_error_no_origin) : resultMessage;
            } else {
                restoreItem(bin, item, new File(origin));
            }
            progress.itemDone();
        }
    }

    private void restoreItem(FileManagerHost bin, FileEntry item, File target) {
        File parent = target.getParentFile();
        parent.mkdirs();
        // The host is looked up from the original folder's path, so an item goes back to the
        // location it came from.
        FileManagerHost host = LocationManager.forPath(parent.getAbsolutePath());
        String name = target.getName();
        try {
            if (target.exists()) {
                if (target.isDirectory() != item.isDirectory()) {
                    // A clash with the other kind of entry is only reported, and the item stays in
                    // the bin.
                    ask(CONFLICT_OTHER_TYPE, name, target.isDirectory());
                    return;
                }
                name = askExisting(host, target.getParent(), name, item.isDirectory());
                if (name == null) {
                    return;
                } else if (name.equals(target.getName())) {
                    // Overwrite deletes the existing entry first; a rename only changes the name
                    // used for dest.
                    host.delete(host.getFile(target.getAbsolutePath()));
                }
            }
            File source = ((LocalFileHost) bin).toFile(item.getPath());
            File dest = new File(parent, name);
            // Tries a rename first, with a moving copy as fallback; the origin record is dropped
            // only on success.
            if (source.renameTo(dest) || copyTree(bin, item, host, dest.getParent(), name, true)) {
                forgetOrigin(item.getPath());
                doneItems++;
            } else if (!cancelled) {
                fail(item.getPath(), null);
            }
        } catch (Exception e) {
            fail(item.getPath(), e);
        }
    }

    private SharedPreferences origins() {
        Context c = getContext();
        // Null without a context. Then origins are neither stored nor found, and restore fails for
        // every item.
        return c == null ? null : c.getSharedPreferences(ORIGINS_PREFS, Context.MODE_PRIVATE);
    }

    private void rememberOrigin(String binPath, String originalPath) {
        SharedPreferences prefs = origins();
        if (prefs != null) {
            prefs.edit().putString(binPath, originalPath).apply();
        }
    }

    private String getOrigin(String binPath) {
        SharedPreferences prefs = origins();
        return prefs == null ? null : prefs.getString(binPath, null);
    }

    private void forgetOrigin(String binPath) {
        rememberOrigin(binPath, null);
    }

    private void compressItems() throws Exception {
        String name = zipName;
        String target = PathUtils.join(dstPath, name);
        progress.setCurrent(name, null, dstPath);
        // An existing archive with that name is asked about like any other file.
        if (dstHost.exists(target)) {
            name = askExisting(dstHost, dstPath, name, false);
            if (name == null) {
                return;
            } else if (name.equals(zipName)) {
                // Overwrite deletes the old archive before the new one is written.
                dstHost.delete(dstHost.getFile(target));
            }
            target = PathUtils.join(dstPath, name);
        }
        boolean ok = false;
        try (ZipOutputStream zip = new ZipOutputStream(dstHost.openOutputStream(dstPath, name))) {
            for (FileEntry item : items) {
                if (cancelled) break;
                addToZip(zip, item, "");
                // Counts top-level items.
                doneItems++;
            }
            // ok is true only when the task was not cancelled. The finally removes the archive
            // after a cancel, and also when addToZip throws.
            ok = !cancelled;
        } finally {
            if (!ok) {
                removeQuietly(dstHost, target);
            }
        }
    }

    private void addToZip(ZipOutputStream zip, FileEntry entry, String prefix) throws Exception {
        if (cancelled) return;
        showCurrent(entry.getName(), entry.getParentPath(), null);
        String name = prefix + entry.getName();
        if (entry.isDirectory()) {
            // A folder becomes an entry ending in "/", and its children get the folder path as
            // prefix; for example, folder "docs" holding "a.txt" gives "docs/" and then
            // "docs/a.txt".
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            progress.itemDone();
            for (FileEntry child : srcHost.list(entry.getPath())) {
                addToZip(zip, child, name + "/");
            }
            return;
        }
        ZipEntry ze = new ZipEntry(name);
        // The entry time is set only when the modification time is known.
        if (entry.lastModified() > 0) {
            ze.setTime(entry.lastModified());
        }
        zip.putNextEntry(ze);
        try (InputStream in = srcHost.openInputStream(entry)) {
            pump(in, zip);
        }
        zip.closeEntry();
        progress.itemDone();
    }

    /** The path inside the archive below the chosen entry's parent, or null when not chosen. */
    private String selectedName(String entryName) {
        // Backslashes become slashes and outer slashes are dropped, so "\dir\a.txt" becomes
        // "dir/a.txt".
        String name = stripSlashes(entryName.replace('\\', '/'));
        if (extractPaths == null) {
            return name;
        }
        String archivePrefix = stripSlashes(archivePath) + "/";
        for (String p : extractPaths) {
            String path = stripSlashes(p);
            // A chosen path may start with the archive path, which is cut off; for example,
            // archive "/sd/x.zip" and path "/sd/x.zip/dir/a.txt" give "dir/a.txt".
            if (path.startsWith(archivePrefix)) {
                path = path.substring(archivePrefix.length());
            }
            // For example, with "dir/sub" chosen, the entry "dir/sub/f.txt" returns "sub/f.txt":
            // the chosen entry keeps its name and its parents are dropped.
            if (name.equals(path) || name.startsWith(path + "/")) {
                int slash = path.lastIndexOf('/');
                return slash < 0 ? name : name.substring(slash + 1);
            }
        }
        return null;
    }

    /** Counts the chosen entries into the totals or, with extract set, writes them out. */
    private void readArchive(boolean extract) throws Exception {
        int count = 0;
        long bytes = 0;
        boolean sizesKnown = true;
        Set<String> madeDirs = new HashSet<>();
        try (ZipInputStream zin = new ZipInputStream(srcHost.openInputStream(srcHost.getFile(archivePath)))) {
            ZipEntry ze;
            while (!cancelled && (ze = zin.getNextEntry()) != null) {
                String rel = selectedName(ze.getName());
                if (rel == null) continue;
                if (extract) {
                    extractEntry(zin, ze, rel, madeDirs);
                } else if (ze.getSize() >= 0) {
                    bytes += ze.getSize();
                } else if (!ze.isDirectory()) {
                    sizesKnown = false;
                }
                // Every chosen entry counts, folders included; extractEntry calls itemDone once
                // per entry to match this count.
                count++;
            }
        }
        if (!extract) {
            progress.setTotals(count, sizesKnown ? bytes : 0);
        }
    }

    private void extractEntry(ZipInputStream zin, ZipEntry ze, String rel, Set<String> madeDirs) throws Exception {
        List<String> segments = new ArrayList<>();
        for (String s : rel.split("/")) {
            // Empty, "." and ".." segments are dropped, so the written path is built only from
            // real names below dstPath; for example, "../x/../a.txt" becomes "x/a.txt".
            if (s.length() > 0 && !s.equals(".") && !s.equals("..")) segments.add(s);
        }
        if (!segments.isEmpty()) {
            // For a file, the last segment is the file name and the rest are folders; for a folder
            // entry, every segment is a folder.
            String fileName = ze.isDirectory() ? null : segments.remove(segments.size() - 1);
            showCurrent(fileName != null ? fileName : segments.get(segments.size() - 1), archivePath, dstPath);
            String dir = makeDirs(segments, madeDirs);
            if (dir != null && fileName != null && extractFile(zin, ze, dir, fileName)) {
                doneItems++;
            }
        }
        progress.itemDone();
    }

    /** Creates dstPath/segments as needed; null when a file is in the way (the folder is skipped with all it holds). */
    private String makeDirs(List<String> segments, Set<String> madeDirs) throws Exception {
        String dir = dstPath;
        for (String s : segments) {
            String next = PathUtils.join(dir, s);
            // Once a file has blocked a folder, every later entry under it stops here without
            // asking again.
            if (skippedDirs.contains(next)) {
                return null;
            }
            if (!madeDirs.contains(next)) {
                if (dstHost.exists(next)) {
                    if (!dstHost.getFile(next).isDirectory()) {
                        skippedDirs.add(next);
                        ask(CONFLICT_OTHER_TYPE, s, false);
                        return null;
                    }
                } else {
                    dstHost.createDirectory(dir, s);
                }
                // Folders seen in this run are remembered, so each is checked only once.
                madeDirs.add(next);
            }
            dir = next;
        }
        return dir;
    }

    /** False when skipped or failed. */
    private boolean extractFile(ZipInputStream zin, ZipEntry ze, String dir, String name) throws Exception {
        String target = PathUtils.join(dir, name);
        if (dstHost.exists(target)) {
            FileEntry existing = dstHost.getFile(target);
            if (existing.isDirectory()) {
                ask(CONFLICT_OTHER_TYPE, name, true);
                return false;
            }
            String chosen = askExisting(dstHost, dir, name, false);
            if (chosen == null) {
                // A skipped file still adds its bytes, so the byte total can still be reached.
                if (ze.getSize() > 0) progress.addBytes(ze.getSize());
                return false;
            } else if (chosen.equals(name)) {
                dstHost.delete(existing);
            }
            name = chosen;
            target = PathUtils.join(dir, name);
        }
        try (OutputStream out = dstHost.openOutputStream(dir, name)) {
            pump(zin, out);
        } catch (Exception e) {
            fail(ze.getName(), e);
            return false;
        }
        // A cancel mid-write leaves a partial file, which is removed.
        if (cancelled) {
            removeQuietly(dstHost, target);
            return false;
        }
        return true;
    }

    private void backup() {
        Context c = getContext();
        PackageManager pm = c == null ? null : c.getPackageManager();
        File dir = BackupManager.getBackupDir();
        dir.mkdirs();
        for (AppInfo app : apps) {
            if (cancelled) break;
            String pkg = app.getPackageName();
            showCurrent(pkg + ".apk", null, dir.getAbsolutePath());
            File target = new File(dir, pkg + ".apk");
            try {
                if (pm == null) {
                    throw new IOException("no context");
                }
                // The installed APK is found through the sourceDir that PackageManager gives for
                // the package.
                File apk = new File(pm.getApplicationInfo(pkg, 0).sourceDir);
                // Totals start with 0 bytes, and each APK's size is added as its copy begins, so
                // the byte total grows during the run.
                progress.addTotals(0, apk.length());
                try (InputStream in = new FileInputStream(apk); OutputStream out = new FileOutputStream(target)) {
                    pump(in, out);
                }
                if (cancelled) {
                    target.delete();
                } else {
                    doneItems++;
                }
            } catch (Exception e) {
                // A partial copy is deleted on any error, and the package name goes into the
                // failed list.
                target.delete();
                fail(pkg, e);
            }
            progress.itemDone();
        }
    }

    private void saveSharedItems() {
        for (ShareModel.ShareItem item : shareItems) {
            if (cancelled) break;
            String name = item.getName();
            showCurrent(name, null, dstPath);
            try {
                if (dstHost.exists(PathUtils.join(dstPath, name))) {
                    // A skip answer gives null, so the item is not saved but is still closed and
                    // counted.
                    name = askExisting(dstHost, dstPath, name, false);
                }
                if (name != null) {
                    item.saveTo(dstHost, dstPath, name, this);
                    if (cancelled) {
                        removeQuietly(dstHost, PathUtils.join(dstPath, name));
                    } else {
                        doneItems++;
                    }
                }
            } catch (Exception e) {
                fail(item.getName(), e);
            } finally {
                // Each item is closed whatever happens, which releases its descriptor; a stream
                // item cannot be read again afterwards.
                item.close();
            }
            progress.itemDone();
        }
    }

    /**
     * ShareItem writes through this task's pump, so saving shared items respects cancel and
     * reports bytes.
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        pump(in, out);
    }

    private void countItems(FileManagerHost host, List<FileEntry> entries) {
        long[] c = countAll(host, entries, new long[2]);
        // For example, a folder holding files of 10 and 20 bytes counts as 3 entries and 30 bytes.
        progress.setTotals((int) c[0], c[1]);
    }

    /** {entries, bytes} of an entry and all it holds. */
    private long[] count(FileManagerHost host, FileEntry entry) {
        // A negative length counts as 0 bytes; the entry itself always counts as 1.
        long[] result = {1, entry.isDirectory() ? 0 : Math.max(entry.getLength(), 0)};
        if (entry.isDirectory() && !cancelled) {
            try {
                countAll(host, host.list(entry.getPath()), result);
            } catch (Exception e) {
                // an unreadable folder counts as one entry; copying it reports the error
            }
        }
        return result;
    }

    private long[] countAll(FileManagerHost host, List<FileEntry> entries, long[] sum) {
        for (FileEntry e : entries) {
            long[] c = count(host, e);
            sum[0] += c[0];
            sum[1] += c[1];
        }
        return sum;
    }

    /** "name (1).ext", "name (2).ext" ... the first that does not exist in dir. */
    static String uniqueName(FileManagerHost host, String dir, String name) {
        // For example, "a.txt" with "a (1).txt" taken returns "a (2).txt", and a name without an
        // extension gives "a (1)". The loop runs until a free name turns up.
        String base = PathUtils.removeExtension(name);
        String ext = PathUtils.getExtension(name);
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + (ext.length() > 0 ? "." + ext : "");
            if (!host.exists(PathUtils.join(dir, candidate))) {
                return candidate;
            }
        }
    }

    private static boolean sameLocation(FileManagerHost a, FileManagerHost b) {
        // Matches the same object or equal requests; a host without a request matches only itself.
        return a == b || (a.getRequest() != null && a.getRequest().equals(b.getRequest()));
    }

    private static boolean isUnder(String path, String ancestor) {
        // The added "/" keeps "/a/bc" from counting as under "/a/b".
        return path.equals(ancestor) || path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
    }

    private static String stripSlashes(String s) {
        // Removes every leading and trailing slash, not just one.
        return s.replaceAll("^/+|/+$", "");
    }

    private static void removeQuietly(FileManagerHost host, String path) {
        // Drops partial output left by a cancel or a failure.
        try {
            if (host.exists(path)) {
                host.delete(host.getFile(path));
            }
        } catch (Exception e) {
            // the partial file stays
        }
    }
}

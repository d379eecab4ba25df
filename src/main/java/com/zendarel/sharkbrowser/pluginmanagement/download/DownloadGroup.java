/*
 * Runs groups of OkDownload tasks, either one after another on a shared executor or all at once
 * through OkDownload's queue. TaskQueue collects tasks under a QueueOptions and builds a
 * DownloadGroup, while startSerialDownload and startParallelDownload build tasks from matching
 * arrays and register them under a part index. The part-index map and the pending-task queue are
 * static, so every instance sees the same groups, and cancelGroup or deleteGroup can stop tasks
 * that any instance started. A serial run checks the pending queue before each task, which is how
 * those calls halt it. With a GroupCallback set, each task end is reported with the remaining
 * count, and queueEnd follows at zero.
 */
package com.zendarel.sharkbrowser.pluginmanagement.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.liulishuo.okdownload.core.cause.EndCause;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadGroup {
    /**
     * Volatile so that the executor thread running a serial loop sees cancel() clearing it from
     * another thread.
     */
    private volatile boolean started = false;

    private final GroupCallback groupCallback;
    private final QueueOptions options;
    /**
     * TaskSwapper overwrites entries of this array in place.
     */
    private com.liulishuo.okdownload.DownloadTask[] tasks;
    /**
     * Read only through getMaxRunning; nothing in this class limits concurrent tasks by it.
     */
    private final static int MAX_RUNNING = 3;
    private static final String TAG = "GroupDownloadContext";
    /**
     * Set by the four-argument constructor; dispatchCallback creates a main-looper handler when it
     * is still null.
     */
    private Handler handler;


    /**
     * Core size 0, unbounded maximum and a SynchronousQueue: each submitted runnable gets an idle
     * thread or a new one, and idle threads end after 30 seconds. Several serial groups therefore
     * run side by side, and only the tasks inside one runnable are sequential.
     */
    private static final java.util.concurrent.Executor serialExecutor =
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    com.liulishuo.okdownload.core.Util.threadFactory("OkDownload Serial", false));

    // 下载的任务组 <partIndex,List<DownloadTask>>
    private static Map<Integer, List<com.liulishuo.okdownload.DownloadTask>> taskGroups = new HashMap<>();
    //后台的任务队列
    private static volatile ConcurrentLinkedQueue<com.liulishuo.okdownload.DownloadTask> pendingTasks
            = new ConcurrentLinkedQueue<>();


    DownloadGroup(com.liulishuo.okdownload.DownloadTask[] tasks, GroupCallback groupCallback,
                  QueueOptions options, Handler uiHandler) {
        this(tasks, groupCallback, options);
        this.handler = uiHandler;
    }

    /**
     * A shallow copy: callers cannot change the shared map, but the task lists inside are the same
     * list objects.
     */
    public Map<Integer, List<com.liulishuo.okdownload.DownloadTask>> getTaskGroups() {
        return new HashMap<>(taskGroups);
    }


    public boolean isStarted() {
        return started;
    }

    /**
     * Calls the dispatcher's declared runningAsyncSize method by reflection. -1 means the
     * reflective call failed, not a count.
     */
    public int getRunningAsyncSize() {
        try {
            com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher dispatcher = com.liulishuo.okdownload.OkDownload.with().downloadDispatcher();
            Method method = dispatcher.getClass().getDeclaredMethod("runningAsyncSize");
            method.setAccessible(true);
            return (int) method.invoke(dispatcher);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void cancel() {
        // The dispatcher is asked to cancel only if the group was started. Clearing started
        // afterwards makes a running serial loop stop and dispatch queueEnd at its next task.
        if (started) com.liulishuo.okdownload.OkDownload.with().downloadDispatcher().cancel((com.liulishuo.okdownload.core.IdentifiedTask[]) tasks);
        started = false;
    }

    public TaskQueue createReplacer() {
        // Builds a TaskQueue from the same options, the callback and a fresh list holding this
        // group's tasks, so edits to that queue leave this group's array untouched.
        return new TaskQueue(options, new ArrayList<com.liulishuo.okdownload.DownloadTask>(Arrays.asList(tasks))).setCallback(groupCallback);
    }

    public com.liulishuo.okdownload.DownloadTask[] getTasks() {
        return tasks;
    }

    /**
     * Counts task ends down from the group's task count. With three tasks, taskEnd reports 2, 1
     * and 0, and queueEnd fires on the end that brings the count to zero or below. AtomicInteger
     * keeps the count right if ends arrive on different threads.
     */
    static class CountingListener extends com.liulishuo.okdownload.core.listener.DownloadListener2 {
        private final AtomicInteger remaining;
        private final GroupCallback callback;
        private final DownloadGroup group;

        CountingListener(DownloadGroup group, GroupCallback callback, int remaining) {
            this.remaining = new AtomicInteger(remaining);
            this.callback = callback;
            this.group = group;
        }

        @Override
        public void taskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause) {
            int remainCount = remaining.decrementAndGet();
            callback.taskEnd(group, task, cause, realCause, remainCount);

            if (remainCount <= 0) {
                callback.queueEnd(group);
                com.liulishuo.okdownload.core.Util.d("GroupDownloadContext", "taskEnd and remainCount " + remainCount);
            }
        }

        /**
         * Start events are ignored; only ends are counted.
         */
        @Override
        public void taskStart(com.liulishuo.okdownload.DownloadTask task) {
        }
    }


    /**
     * Leaves handler null, so a UI-thread queueEnd falls back to a main-looper handler.
     */
    DownloadGroup(com.liulishuo.okdownload.DownloadTask[] tasks, GroupCallback groupCallback, QueueOptions options) {
        this.tasks = tasks;
        this.groupCallback = groupCallback;
        this.options = options;
    }

    private void startTasks(com.liulishuo.okdownload.DownloadListener listener, boolean inOrder, final com.liulishuo.okdownload.DownloadTask[] downloadTasks) {
        long start = SystemClock.uptimeMillis();
        com.liulishuo.okdownload.core.Util.d(TAG, "start " + inOrder);

        // Set before any task is queued, so the serial loop's first isStarted check passes.
        this.started = true;

        if (this.groupCallback != null) {
            // The bunch forwards each event to both the caller's listener and the counter, which
            // is sized to this call's task array.
            listener = new com.liulishuo.okdownload.core.listener.DownloadListenerBunch.Builder().append(listener)
                    .append(new CountingListener(this, this.groupCallback, downloadTasks.length))
                    .build();
        }

        if (inOrder) {
            // These tasks join the shared static queue; the loop below walks only this group's
            // tasks and removes each one from the queue after it runs.
            Collections.addAll(pendingTasks, downloadTasks);
            // A final copy is needed because listener is reassigned above, and the anonymous
            // Runnable can only capture effectively final locals.
            final com.liulishuo.okdownload.DownloadListener finalListener = listener;
            executeOnSerial(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Thread name  = " + Thread.currentThread().getName());
                    // The loop stops as soon as the next task of this group has left pendingTasks
                    // (cancelGroup removes them). If cancel() cleared started, queueEnd is
                    // dispatched, and the current task's value decides whether it is posted to the
                    // UI thread.
                    for (com.liulishuo.okdownload.DownloadTask task : downloadTasks) {
                        //队列中已不包含该任务时停止
                        if (!pendingTasks.contains(task)) {
                            break;
                        }

                        if (!isStarted()) {
                            dispatchCallback(task.isAutoCallbackToUIThread());
                            break;
                        }
                        Log.d(TAG, "run: " + task.getFilename());
                        // execute() runs the download on this executor thread and returns when it
                        // ends, which is what makes the group sequential.
                        task.execute(finalListener);
                        // Removed only after it finishes, so a running task still counts as
                        // pending.
                        pendingTasks.remove(task);
                    }
                }
            });
        } else {
            // All tasks go to OkDownload's dispatcher at once and never enter pendingTasks.
            // started is set, but the serial loop's checks play no part here.
            com.liulishuo.okdownload.DownloadTask.enqueue(downloadTasks, listener);
        }

        // Measures only the setup time, since the downloads themselves run on other threads.
        com.liulishuo.okdownload.core.Util.d(TAG, "start finish " + inOrder + " " + (SystemClock.uptimeMillis() - start) + "ms");
    }

    /**
     * An unknown index reports onFailure. Otherwise the group's tasks leave pendingTasks and are
     * cancelled. A FileDeleter built from each task's parent directory and file name is then run
     * directly on the calling thread, the index is dropped from the map, and onSuccess follows.
     */
    public void deleteGroup(int partIndex, ResultCallback resultCallback) {
        if (taskGroups.get(partIndex) != null) {
            //移除待执行的队列之前，先停止正在执行的下载任务组
            pendingTasks.removeAll(taskGroups.get(partIndex));
            com.liulishuo.okdownload.DownloadTask.cancel(taskGroups.get(partIndex).toArray(new com.liulishuo.okdownload.DownloadTask[0]));
            for (com.liulishuo.okdownload.DownloadTask task : taskGroups.get(partIndex)) {
                new FileDeleter(task.getParentFile().getPath(), false, task.getFilename()).run();
            }
            // After removal, a later cancelGroup or deleteGroup with this index reports onFailure.
            taskGroups.remove(partIndex);
            resultCallback.onSuccess();
        } else {
            resultCallback.onFailure();
        }
    }

    /**
     * 取消某一组任务
     *
     * @param partIndex 任务组
     * @param callback  无任务组：onFailure；成功取消：onSuccess
     */
    public void cancelGroup(Integer partIndex, ResultCallback callback) {
        // The tasks leave pendingTasks before the cancel call, which makes the serial loop's
        // contains check fail and the loop exit. The group stays in taskGroups. An unknown or
        // empty group reports onFailure.
        if (taskGroups.get(partIndex) != null) {
            // Copies the group into an array for the cancel call. For an empty group it has length
            // zero and goes unused.
            final com.liulishuo.okdownload.DownloadTask[] downloadTasks = new com.liulishuo.okdownload.DownloadTask[taskGroups.get(partIndex).size()];
            taskGroups.get(partIndex).toArray(downloadTasks);
            if (taskGroups.get(partIndex).size() != 0) {
                pendingTasks.removeAll(taskGroups.get(partIndex));
                com.liulishuo.okdownload.DownloadTask.cancel(downloadTasks);
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        } else {
            callback.onFailure();
        }
    }

    /**
     * Without a callback nothing happens. When UI-thread delivery is off, queueEnd runs at once on
     * the caller's thread, which for the serial loop is the executor thread. Otherwise it is
     * posted to handler.
     */
    private void dispatchCallback(boolean autoCallbackToUIThread) {
        final GroupCallback groupCallback = this.groupCallback;
        if (groupCallback == null) return;

        if (!autoCallbackToUIThread) {
            groupCallback.queueEnd(this);
            return;
        }

        if (handler == null) {
            // Created lazily and kept, so later dispatches reuse the same main-thread handler.
            handler = new Handler(Looper.getMainLooper());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                groupCallback.queueEnd(DownloadGroup.this);
            }
        });
    }

    /**
     * Every instance submits to the one static executor.
     */
    void executeOnSerial(Runnable runnable) {
        serialExecutor.execute(runnable);
    }

    public static int getMaxRunning() {
        return MAX_RUNNING;
    }


    /**
     * Options are kept as nullable wrappers, so null means not set. Getters substitute defaults:
     * connect timeout 3000 ms, read buffer 4096, flush buffer 16 * 1024 = 16384, max buffer 16 *
     * 4096 = 65536, progress interval 2000 ms, UI-thread callbacks and resume on, forced
     * re-download off. buildAndAddTask reads the fields directly and passes only the ones that
     * were set.
     */
    public static class QueueOptions {
        //存储地址
        private Uri parentUri;
        //连接超时时间
        private Integer connectTimeout;
        //header
        private Map<String, List<String>> headers;
        //缓存区大小
        private Integer readBufferSize;
        private Integer flushBufferSize;
        private Integer maxBufferSize;
        //进度回调的最小时间
        private Integer callbackProgressMinInterval;
        //自动在UI线程中回调
        private Boolean autoCallbackToUiThread;
        //是否允许断点续传
        private Boolean allowResume;
        //强制重新下载
        private Boolean forceReDownload;
        //绑定数据
        private Object tag;



        public boolean isForceReDownload() {
            return forceReDownload == null ? false : forceReDownload;
        }

        public void setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        public Uri getParentUri() {
            return parentUri;
        }

        public int getFlushBufferSize() {
            return flushBufferSize == null ? 16 * 1024 : flushBufferSize;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public int getConnectTimeout() {
            return connectTimeout == null ? 3 * 1000 : connectTimeout;
        }

        public int getReadBufferSize() {
            return readBufferSize == null ? 4096 : readBufferSize;
        }

        public int getCallbackProgressMinInterval() {
            return callbackProgressMinInterval == null ? 2000 : callbackProgressMinInterval;
        }

        public int getMaxBufferSize() {
            return maxBufferSize == null ? 16 * 4096 : maxBufferSize;
        }

        public Object getTag() {
            return tag;
        }

        public boolean isAutoCallbackToUiThread() {
            return autoCallbackToUiThread == null ? true : autoCallbackToUiThread;
        }

        public boolean isAllowResume() {
            return allowResume == null ? true : allowResume;
        }

        public QueueOptions setParentUri(Uri parentPath) {
            this.parentUri = parentPath;
            return this;
        }

        public QueueOptions setReadBufferSize(int readBufferSize) {
            this.readBufferSize = readBufferSize;
            return this;
        }

        public QueueOptions setMaxBufferSize(int maxBufferSize) {
            this.maxBufferSize = maxBufferSize;
            return this;
        }

        public QueueOptions setParentFile(File parentPath) {
            // Only an existing regular file is rejected; a path that does not exist yet passes,
            // since isFile is false for it.
            if (parentPath.isFile()) {
                throw new IllegalArgumentException("parent path only accept directory path");
            }

            this.parentUri = Uri.fromFile(parentPath);
            return this;
        }

        public QueueOptions setForceReDownload(Boolean forceReDownload) {
            this.forceReDownload = forceReDownload;
            return this;
        }

        public QueueOptions setCallbackProgressMinInterval(int callbackProgressMinInterval) {
            this.callbackProgressMinInterval = callbackProgressMinInterval;
            return this;
        }

        public QueueOptions setParentPath(String parentPath) {
            // Goes through setParentFile, so the same directory check applies.
            return setParentFile(new File(parentPath));
        }

        public QueueOptions setFlushBufferSize(int flushBufferSize) {
            this.flushBufferSize = flushBufferSize;
            return this;
        }

        public QueueOptions setAutoCallbackToUiThread(Boolean autoCallbackToUiThread) {
            this.autoCallbackToUiThread = autoCallbackToUiThread;
            return this;
        }

        public QueueOptions setConnectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public QueueOptions setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public QueueOptions setAllowResume(boolean allowResume) {
            this.allowResume = allowResume;
            return this;
        }

        public TaskQueue build() {
            return new TaskQueue(this);
        }


    }

    /**
     * Holds options, a callback and a growing list of tasks. build copies the list into an array
     * for a new DownloadGroup, so tasks added later do not reach groups already built.
     */
    public static class TaskQueue {
        private final QueueOptions options;
        final ArrayList<com.liulishuo.okdownload.DownloadTask> tasks;
        private GroupCallback groupCallback;

        public TaskQueue() {
            this(new QueueOptions());
        }

        public TaskQueue(QueueOptions options) {
            this(options, new ArrayList<com.liulishuo.okdownload.DownloadTask>());
        }

        public TaskQueue(QueueOptions options, ArrayList<com.liulishuo.okdownload.DownloadTask> tasks) {
            this.options = options;
            this.tasks = tasks;
        }

        public TaskQueue setCallback(GroupCallback groupCallback) {
            // A null callback keeps the one already set.
            if (groupCallback == null) return this;
            this.groupCallback = groupCallback;
            return this;
        }

        public TaskQueue addTask(com.liulishuo.okdownload.DownloadTask task) {
            // A task equal to one already in the list replaces it at the same position; otherwise
            // it is appended at the end.
            int indexOf = tasks.indexOf(task);
            if (indexOf >= 0) {
                tasks.set(indexOf, task);
            } else {
                tasks.add(task);
            }
            return this;
        }

        public void removeTask(com.liulishuo.okdownload.DownloadTask task) {
            tasks.remove(task);
        }

        public com.liulishuo.okdownload.DownloadTask addUrl(String url) {
            // A URL alone needs a parent directory from the options; the file name is taken from
            // the server response.
            if (options.parentUri == null) {
                throw new IllegalArgumentException("If you want to bind only with url, you have to provide parentPath on QueueSet!");
            }

            return buildAndAddTask(new com.liulishuo.okdownload.DownloadTask.Builder(url, options.parentUri).setFilenameFromResponse(Boolean.valueOf(true)));
        }

        public com.liulishuo.okdownload.DownloadTask buildAndAddTask(com.liulishuo.okdownload.DownloadTask.Builder builder) {
            // Only options that were set reach the builder, and unset ones keep OkDownload's own
            // defaults. Unlike addTask, this appends without looking for an equal task.
            if (options.headers != null) builder.setHeaderMapFields(options.headers);

            if (options.readBufferSize != null) {
                builder.setReadBufferSize(options.readBufferSize);
            }
            if (options.flushBufferSize != null) {
                builder.setFlushBufferSize(options.flushBufferSize.intValue());
            }

            if (options.maxBufferSize != null) {
                builder.setSyncBufferSize(options.maxBufferSize);
            }

            if (options.forceReDownload != null) {
                // Forcing a re-download turns off passing over a task whose file is already
                // complete.
                builder.setPassIfAlreadyCompleted(!options.forceReDownload.booleanValue());
            }

            if (options.callbackProgressMinInterval != null) {
                builder.setMinIntervalMillisCallbackProcess(options.callbackProgressMinInterval);
            }

            if (options.autoCallbackToUiThread != null) {
                builder.setAutoCallbackToUIThread(options.autoCallbackToUiThread.booleanValue());
            }

            if (options.connectTimeout != null) {
                builder.setMinIntervalMillisCallbackProcess(options.connectTimeout.intValue());
            }

            if (options.allowResume != null) {
                builder.setPassIfAlreadyCompleted(options.allowResume.booleanValue());
            }

            com.liulishuo.okdownload.DownloadTask task = builder.build();

            // The tag goes on the built task, so every task from this queue shares the same tag
            // object.
            if (options.tag != null) task.setTag(options.tag);
            this.tasks.add(task);
            return task;
        }

        /**
         * Iterates over a clone so that removing from tasks cannot break the loop. Every task
         * whose getId() equals index is removed.
         */
        public void removeTasksById(int index){
            ArrayList<com.liulishuo.okdownload.DownloadTask> tasksCopy = (ArrayList<com.liulishuo.okdownload.DownloadTask>) tasks.clone();
            for(com.liulishuo.okdownload.DownloadTask task : tasksCopy){
                if(task.getId() == index ){
                    tasks.remove(task);
                }
            }
        }

        public DownloadGroup build() {
            // The array has the list's size, so toArray fills it and returns it rather than
            // allocating another.
            final com.liulishuo.okdownload.DownloadTask[] tasks = new com.liulishuo.okdownload.DownloadTask[this.tasks.size()];
            return new DownloadGroup(this.tasks.toArray(tasks), groupCallback, options);
        }


    }

    /**
     * Edits the group's task array in place, matching by identity. Replacing a with c in [a, b, a]
     * gives [c, b, c], while an equal but different object is left alone.
     */
    public static class TaskSwapper{
        private final DownloadGroup group;

        TaskSwapper(DownloadGroup group) {
            this.group = group;
        }

        public TaskSwapper replaceTask(com.liulishuo.okdownload.DownloadTask oldTask, com.liulishuo.okdownload.DownloadTask newTask) {
            com.liulishuo.okdownload.DownloadTask[] tasks = this.group.tasks;
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i] == oldTask) tasks[i] = newTask;
            }

            return this;
        }

    }

    public TaskSwapper createReplacerSwapper() {
        return new TaskSwapper(this);
    }


    /**
     * The three string arrays are read at the same index as sourceUris, so parentPaths and
     * fileNames must be at least as long. Each task uses one connection and the given priority.
     * The list is stored under partIndex and started in order on the serial executor.
     */
    public void startSerialDownload(Integer partIndex, String[] parentPaths, String[] sourceUris, String[] fileNames, int priority  ,com.liulishuo.okdownload.DownloadListener finalListener) {
        final List<com.liulishuo.okdownload.DownloadTask> tempTasks = new ArrayList<>();
        int i = 0;
        for (String sourceUri : sourceUris) {
            final com.liulishuo.okdownload.DownloadTask task = new com.liulishuo.okdownload.DownloadTask.Builder(sourceUri, parentPaths[i], fileNames[i]).setPriority(priority).setConnectionCount(1).build();
            Log.d(TAG, "startQueueDownload: tempPriority:" + priority + " i:" + i);
            tempTasks.add(task);
            i++;
        }
        final com.liulishuo.okdownload.DownloadTask[] downloadTasks = new com.liulishuo.okdownload.DownloadTask[tempTasks.size()];
        tempTasks.toArray(downloadTasks);
        // put replaces any earlier group with the same index, whose tasks are then out of reach of
        // cancelGroup and deleteGroup.
        taskGroups.put(partIndex, tempTasks);
        startTasks(finalListener,true, downloadTasks);
    }

    /**
     * Builds and registers tasks the same way as the serial variant, but enqueues them all at
     * once; the running-task count is logged before and after.
     */
    public void startParallelDownload(int partIndex, String[] parentPaths, String[] sourceUris, String[] fileNames, int priority, com.liulishuo.okdownload.DownloadListener finalListener) {
        Log.d(TAG, "startParallelQueueDownload: " + DownloadGroup.this.getRunningAsyncSize());
        final List<com.liulishuo.okdownload.DownloadTask> tempTasks = new ArrayList<>();
        int i = 0;
        for (String sourceUri : sourceUris) {
            final com.liulishuo.okdownload.DownloadTask task = new com.liulishuo.okdownload.DownloadTask.Builder(sourceUri, parentPaths[i], fileNames[i]).setPriority(priority).setConnectionCount(1).build();
            Log.d(TAG, "startQueueDownload: tempPriority:" + priority + " i:" + i);
            tempTasks.add(task);
            i++;
        }
        final com.liulishuo.okdownload.DownloadTask[] downloadTasks = new com.liulishuo.okdownload.DownloadTask[tempTasks.size()];
        tempTasks.toArray(downloadTasks);
        taskGroups.put(partIndex, tempTasks);
        startTasks(finalListener,false, downloadTasks);
        // Logged right after enqueue, so the count may already include some of this group's tasks.
        Log.d(TAG, "startParallelQueueDownload: " + DownloadGroup.this.getRunningAsyncSize());
    }
}

/*
 * Brings one of the app's own tasks to the front using ActivityManager.getAppTasks, passing over
 * the task that holds the given activity; with no activity, the context comes from DzApplication
 * and no task is passed over.
 */
package com.syrovia.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 任务（Task）相关函数。
 */
public final class DzTask {

    private DzTask() {
    }

    /**
     * 把本程序的任务移到前台。activity 不为 null 时跳过 activity 所在的任务（如分享时另外启动的任务），
     * 只移动本程序的其它任务。
     *
     * @return 移到前台的任务个数，0 表示没有移动。
     */
    public static int moveTaskToFrontIf(Activity activity) {
        Context context = (activity != null) ? activity : DzApplication.getContext();
        if (context == null) return 0;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return 0;
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null) return 0;
            int skipTaskId = (activity != null) ? activity.getTaskId() : -1;
            for (ActivityManager.AppTask task : tasks) {
                if (task.getTaskInfo() != null && task.getTaskInfo().taskId == skipTaskId) continue;
                task.moveToFront();
                // Returns right after the first moved task, so the result is only 0 or 1; any
                // Throwable from the task API also yields 0.
                return 1;
            }
        } catch (Throwable e) {
            // the task list is not available
        }
        return 0;
    }
}

/*
 * Tracks an Ant build on an Eclipse progress monitor and lets cancellation skip targets. On the
 * first target started it sizes the monitor by counting that target's work, then reports one unit
 * for each finished target and each finished task. A "stop" project property set to true at that
 * first start is what the cancellation checks rely on.
 */
package com.drarara.xdi.designer.generation;

import java.util.Enumeration;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Build listener reporting progress to a monitor and skipping targets once
 * the monitor is cancelled.
 *
 */
class ExecutionInterrupter implements BuildListener {

    /**
     * True until the first targetStarted call, which sizes the monitor once and clears it, so
     * later targets only update the subtask label.
     */
    boolean start = true;

    IProgressMonitor monitor;

    /**
     * Constructor
     *
     * @param monitor execution progress monitor
     */
    public ExecutionInterrupter(IProgressMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public void buildFinished(BuildEvent event) {
    }

    @Override
    public void buildStarted(BuildEvent event) {
    }

    @Override
    public void messageLogged(BuildEvent event) {
    }

    @Override
    public void targetFinished(BuildEvent event) {
        monitor.worked(1);
    }

    /**
     *
     * determine the number of real operation
     *
     * @param t the task to evaluate
     * @return number
     */
    private int countTask(Task t) {
        // Counts the task itself plus, when it is an UnknownElement with children, every Task
        // child recursively; a wrapper with two plain children gives 3.
        int i = 1;
        if (t instanceof UnknownElement) {
            UnknownElement u = (UnknownElement) t;
            List<UnknownElement> l = u.getChildren();
            if (l != null) {
                for (Object o : l) {
                    if (o instanceof Task) {
                        Task task = (Task) o;
                        i += countTask(task);
                    }
                }
                return i;
            }
        }
        return i;
    }

    /**
     * Sizes the build: package.multiProc counts itself plus its tasks, any other target counts
     * itself plus each dependency target recursively, so a target with two dependencies that have
     * none of their own gives 3.
     */
    public int countTask(Target target) {
        int count = 1;
        if (target.getName().equals("package.multiProc")) {
            for (Task t : target.getTasks()) {
                count += countTask(t);
            }
            return count;
        }
        @SuppressWarnings("unchecked")
        Enumeration<String> en = target.getDependencies();
        while (en.hasMoreElements()) {
            String str = en.nextElement();
            Target child = target.getProject().getTargets().get(str);
            count += countTask(child);
        }
        return count;
    }

    @Override
    public void targetStarted(BuildEvent event) {
        // Naming "stop" as the unless condition makes Ant skip this target's tasks, because the
        // first start set that property to true.
        if (monitor.isCanceled()) {

            /*
             * TODO: check how to stop properly
             */
            event.getTarget().setUnless("stop");
        }
        if (start) {
            // Set before the monitor is sized, so any later cancelled target finds its unless
            // condition already met.
            event.getProject().setProperty("stop", "true");

            int nb = countTask(event.getTarget());
            monitor.beginTask("Build", nb);
            start = false;
        }
        monitor.subTask(event.getTarget().getDescription());
    }

    @Override
    public void taskFinished(BuildEvent event) {
        // A cancellation seen after a task marks the running target the same way, and progress
        // still advances by one.
        if (monitor.isCanceled()) {

            /*
             * TODO: check how to stop properly
             */
            event.getTarget().setUnless("stop");
        }
        monitor.worked(1);
    }

    @Override
    public void taskStarted(BuildEvent event) {
    }

}

/*
 * Drains a shared queue of TemplateProcessingSplitTask items. Each polled task is executed if not
 * yet completed, counted once completed, and put back otherwise. The method returns null once poll
 * finds the queue empty. If the watched thread is interrupted, it shuts the executor down and
 * throws.
 */
package unnamed;

import com.norvenia.photolab.services.processing.TemplateProcessingSplitTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProcessingQueueWorker implements Callable {
    public final ConcurrentLinkedQueue queue;
    public final Thread thread;
    public final ExecutorService executor;
    public final AtomicInteger counter;
    public final int limit;

    public ProcessingQueueWorker(ConcurrentLinkedQueue queue,
                                 Thread thread,
                                 ExecutorService executor,
                                 AtomicInteger counter,
                                 int limit) {
        this.queue = queue;
        this.thread = thread;
        this.executor = executor;
        this.counter = counter;
        this.limit = limit;
    }

    @Override
    public final Object call() throws InterruptedException {
        // Unfinished tasks go back to the queue until it is drained
        while (true) {
            TemplateProcessingSplitTask processingTask = (TemplateProcessingSplitTask) queue.poll();
            if (processingTask == null) {
                break;
            }
            // isInterrupted reads the watched thread's flag without clearing it, so other code can
            // still see the interruption.
            if (!thread.isInterrupted()) {
                if (!processingTask.isCompleted()) {
                    processingTask.execute();
                }
                if (processingTask.isCompleted()) {
                    counter.incrementAndGet();
                } else {
                    // A task that never completes keeps being re-queued, so the loop ends only
                    // when every task has completed or the thread is interrupted.
                    queue.offer(processingTask);
                }
                continue;
            }
            // The task polled in the interrupted pass is not offered back.
            executor.shutdownNow();
            throw new InterruptedException();
        }

        return null;
    }

}

package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executes tasks on a fixed pool of three threads
 */
public class TaskExecutor {
	private static TaskExecutor instance;
	public final ExecutorService executor;

	/**
	 * Runs the task on the shared executor
	 */
	public final void runTask(UnzipTask task, String sourcePath, String destinationPath, String password, String attachmentId, int type) {
		// Every unzip task shares the three-thread pool, so at most three run at once and the rest
		// wait in the queue.
		UnzipTask.UnzipRequest unzipRequest = task.new UnzipRequest(sourcePath, destinationPath, password, attachmentId, type);
		task.executeOnExecutor(executor, unzipRequest);
	}
	
	/**
	 * Lazily created singleton
	 */
	public static TaskExecutor getInstance() {
		if (instance == null) {
			synchronized (TaskExecutor.class) {
				if (instance == null) {
					instance = new TaskExecutor();
				}
			}
		}
		
		return instance;
	}
	
	private TaskExecutor() {
		executor = Executors.newFixedThreadPool(3);
	}
}

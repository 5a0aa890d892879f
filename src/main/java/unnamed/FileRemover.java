package unnamed;

import java.io.File;

/** Deletes the files, off the calling thread's way. */
public final class FileRemover implements Runnable {
    public final File[] files;

    public FileRemover(File[] files) {
        this.files = files;
    }

    @Override
    public void run() {
        for (File file : files) {
            if (file != null) file.delete();
        }
    }
}

package upload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of a directory, to be sent as attachments.
 */
public class AttachmentSource {
    private final File dir;

    public AttachmentSource(File dir) throws IOException {
        if (!dir.isDirectory())
            throw new IOException("Not a directory: " + dir);
        this.dir = dir;
    }

    /**
     * The plain files in the directory when asked, not those in its subdirectories.
     */
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile())
                    files.add(file);
            }
        }
        return files;
    }
}

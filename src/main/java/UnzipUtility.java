/*
 * Extracts zip archives with java.util.zip: one archive into a folder for the CPC title lists, or
 * every archive in a year's folder of bulk patent files into that folder.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {

    /**
     * Extracts every entry of the archive into destDirectory, keeping the entries' folders.
     */
    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        destDir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(zipFilePath).toPath()))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Extracts every zip in PATHTODOWNLOADPATENTS/year into that folder; with DELETEZIPAFTERIMPORT
     * YES each zip is deleted once extracted.
     */
    public static void unzipYear(int year) {
        File folder = new File(Settings.PATHTODOWNLOADPATENTS.getContent(), String.valueOf(year));
        for (File file : folder.listFiles()) {
            if (file.getName().endsWith(".zip")) {
                try {
                    unzip(file.getAbsolutePath(), folder.getAbsolutePath());
                    if (Settings.DELETEZIPAFTERIMPORT.getContent().equals("YES")) {
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

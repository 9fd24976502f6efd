/*
 * Copies the compiled classes out of every AAR archive in the folder args[0] into one class tree
 * under args[1]. Each AAR is opened as a zip, its inner classes.jar is read as a nested zip
 * stream, and each .class entry is written to the same relative path under the output folder.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Build step: copies the classes of each AAR's classes.jar in args[0] into the folder args[1]. */
public class ExtractAars {
    public static void main(String[] args) throws Exception {
        Path out = new File(args[1]).toPath();
        // listFiles returns null when args[0] is not a readable folder. The loop then runs over an
        // empty array and nothing is written.
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars == null ? new File[0] : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        Path target = out.resolve(e.getName());
                        Files.createDirectories(target.getParent());
                        // Files.copy reads only the current entry, up to its end. A class path
                        // found in two AARs keeps the copy from whichever AAR is read last.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}

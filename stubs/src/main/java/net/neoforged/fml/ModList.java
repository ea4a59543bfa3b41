// Stand-in for FML's ModList: the loaded mods' files, each a folder or jar whose resources can be found.
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModFileInfo> files = new HashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Called by the host for each mod it loads: root is the mod's class-path folder or jar. */
    public void addModFile(String modId, Path root) { files.put(modId, new ModFileInfo(new ModFile(root))); }

    public ModFileInfo getModFileById(String modId) { return files.get(modId); }

    public boolean isLoaded(String modId) { return files.containsKey(modId); }

    public record ModFileInfo(ModFile file) {
        public ModFile getFile() { return file; }
    }

    public static final class ModFile {
        private final Path root;

        ModFile(Path root) { this.root = root; }

        /** The path of a resource inside the mod's folder or jar. */
        public Path findResource(String... parts) {
            Path base = root;
            if (Files.isRegularFile(root)) {
                try {
                    FileSystem fs = FileSystems.newFileSystem(root);
                    base = fs.getPath("/");
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot open " + root, e);
                }
            }
            return base.resolve(String.join("/", parts));
        }
    }
}

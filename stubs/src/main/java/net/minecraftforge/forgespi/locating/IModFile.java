// Stand-in for Forge's IModFile: a mod's jar or folder and the files inside it.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    Path findResource(String... pathName);
}

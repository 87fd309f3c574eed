/*
 * Sets integration.plugin.dir before each test, so getPluginDir and everything read or written
 * through it use the copy.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Before;

/** Each test works on its own copy of the shipped plugins folder. */
public abstract class PluginFolderTest {

	protected File pluginDir;

	@Before
	public void copyShippedPlugins() throws IOException {
		pluginDir = copyOf(new File("plugins"));
		System.setProperty("integration.plugin.dir", pluginDir.getPath());
	}

	protected static File copyOf(File folder) throws IOException {
		Path to = Files.createTempDirectory("plugins");
		try (Stream<Path> paths = Files.walk(folder.toPath())) {
			// Files.walk yields each folder before its contents, so every target's parent already
			// exists. The root maps onto the new temp folder, which REPLACE_EXISTING lets it
			// replace.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(folder.toPath().relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to.toFile();
	}
}

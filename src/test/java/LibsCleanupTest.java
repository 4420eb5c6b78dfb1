/*
 * Checks LibsCleanup end to end against a throwaway installation tree: install writes the
 * properties files and three jars before each test, and run starts the tool, pipes one answer to
 * it and keeps its merged output and exit code. Tests then assert on the printed messages, on
 * which files remain, and on the status: 0 on success and 255 after any "Execution failed"
 * refusal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs LibsCleanup as its users do: in its own java process, from a folder of a temporary installation.
public class LibsCleanupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * core and databind are the old jars the tool should delete; keep, a newer jackson-core beside
	 * core, must survive.
	 */
	File core, databind, keep;
	/**
	 * Every run call overwrites out and status, so assertions see only the latest run.
	 */
	String out;
	int status;

	File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Before
	public void install() throws Exception {
		write("tools/installation.properties", "branding=Acme\nscanapp.version.major=9\n");
		write("version.properties", "scanapp.version.major=1\nscanapp.version.minor=2\nscanapp.version.patch=3\n");
		core = write("importd/lib/jackson-core-2.8.7.jar", "");
		databind = write("server/WEB-INF/lib/jackson-databind-2.8.7.jar", "");
		keep = write("importd/lib/jackson-core-2.12.7.jar", "");
	}

	void run(String dir, String answer) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "LibsCleanup")
			.directory(new File(tmp.getRoot(), dir)).redirectErrorStream(true).start();
		// Closing stdin right after the answer gives the tool one line and then end of input; a
		// bare "\n" must count as a refusal.
		p.getOutputStream().write(answer.getBytes());
		p.getOutputStream().close();
		// Output is read in full before waitFor so the child cannot stall on a full pipe; stderr
		// is merged in, so error text lands in out.
		out = new String(p.getInputStream().readAllBytes());
		status = p.waitFor();
	}

	void assertRefused(String message) {
		assertTrue(out, out.contains("Execution failed: " + message));
		assertEquals(255, status);
	}

	@Test
	public void deletesTheOldJarsOnYes() throws Exception {
		run("tools", "y\n");
		// The version comes from the root version.properties, not the major=9 in
		// installation.properties; with no install.dir set, the dir is reported as "../".
		assertTrue(out, out.contains("Found Acme version 1.2.3 in \"../\""));
		assertTrue(out, out.contains("The following 2 files are going to be deleted"));
		assertTrue(out, out.contains(core.getName() + " ... DONE"));
		assertTrue(out, out.contains(databind.getName() + " ... DONE"));
		assertFalse(core.exists() || databind.exists());
		assertTrue(keep.exists());
		assertEquals(0, status);
	}

	@Test
	public void anyOtherAnswerDeletesNothing() throws Exception {
		for (String answer : new String[] {"n\n", "\n"}) {
			run("tools", answer);
			assertRefused("User aborted execution");
			assertTrue(core.exists() && databind.exists());
		}
	}

	@Test
	public void refusals() throws Exception {
		// No installation.properties can be found from elsewhere/deeper.
		tmp.newFolder("elsewhere", "deeper");
		run("elsewhere/deeper", "y\n");
		assertRefused("Cannot find \"installation.properties\" file.");

		write("tools/installation.properties", "install.dir=../missing\n");
		run("tools", "y\n");
		assertRefused("Installation dir ");
		assertTrue(out, out.contains("missing does not exist"));

		core.delete();
		databind.delete();
		write("tools/installation.properties", "");
		run("tools", "y\n");
		assertRefused("No files to delete, exiting.");

		// The jars are already gone here, so getting this message rather than "No files" shows the
		// version file is checked first.
		new File(tmp.getRoot(), "version.properties").delete();
		run("tools", "y\n");
		assertRefused("Cannot find \"version.properties\" file.");
	}

	@Test
	public void findsThePropertiesFromRootAndSibling() throws Exception {
		write("tools/installation.properties", "install.dir=.\n");
		tmp.newFolder("sibling");
		for (String dir : new String[] {"", "sibling"}) {
			// With branding unset, the default name "application" is expected.
			run(dir, "n\n");
			assertTrue(out, out.contains("Found application version 1.2.3 in \".\""));
		}
	}

	@Test
	public void aFailedDeleteIsReportedAndTheRestGoOn() throws Exception {
		// A non-empty folder under the jar's name makes that delete fail without stopping the
		// rest.
		core.delete();
		core.mkdir();
		new File(core, "inside").createNewFile();
		run("tools", "y\n");
		assertTrue(out, out.matches("(?s).*Failed to delete [^\n]*/importd/lib/" + core.getName() + "\n.*"));
		assertTrue(out, out.contains(databind.getName() + " ... DONE"));
		assertFalse(databind.exists());
		assertEquals(0, status);
	}
}

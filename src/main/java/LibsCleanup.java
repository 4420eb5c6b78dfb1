/*
 * Removes a fixed set of Jackson jar files from an installation after locating its property files.
 * main merges installation.properties and the neighbouring version.properties into one map.
 * do_upgrade resolves the install root from that map and prints the version found. delete_files
 * builds the candidate paths, asks for confirmation on standard input and deletes the files. A
 * missing file, an empty candidate list or a refusal raises an exception, which main reports
 * before exiting with status -1.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

public class LibsCleanup {

	static void do_upgrade(Map<String, String> props)
	throws IOException {

		String[] FILES_TO_DELETE = {
			"jackson-annotations-2.8.0.jar",
			"jackson-core-2.8.7.jar",
			"jackson-databind-2.8.7.jar",
			"jackson-dataformat-xml-2.8.7.jar",
			"jackson-module-jaxb-annotations-2.8.7.jar",
		};
		// Each jar name is tried in the lib folder of every one of these subdirectories, so up to
		// 5 × 4 = 20 paths are checked.
		String[] DIRS_TO_DELETE_FROM = {
			"importd", "released", "server/WEB-INF", "service-html/WEB-INF"
		};

		String installPath = props.get("install.dir");
		if (installPath == null) {
			// Without install.dir, the root resolves relative to the working directory.
			installPath = "../";
		}
		File instRoot = new File(installPath);

		if (!instRoot.exists()) {
			throw new RuntimeException(String.format("Installation dir %s does not exist", instRoot.getAbsolutePath()));
		}
		System.out.printf("Found %s version %s.%s.%s in \"%s\"%n",
			(props.get("branding")==null)?"application":props.get("branding"),
			props.get("scanapp.version.major"),
			props.get("scanapp.version.minor"),
			props.get("scanapp.version.patch"),
			installPath
		);

		delete_files(props, installPath, FILES_TO_DELETE, DIRS_TO_DELETE_FROM);

	}

	static void delete_files(
		Map<String, String> props, String installPath, String[] filenames, String[] subdirs)
	throws IOException {
		List<File> filesToDelete = new ArrayList<>();
		for (String name : filenames) {
			for (String subdir : subdirs) {
				filesToDelete.add(new File(installPath + "/" + subdir + "/lib/" + name));
			}
		}
		// Only paths that exist now are kept, and if none remain the run stops before prompting.
		filesToDelete = filesToDelete.stream().filter(File::exists).collect(Collectors.toList());

		if (filesToDelete.isEmpty()) {
			throw new RuntimeException("No files to delete, exiting.");
		}

		System.out.printf("The following %d files are going to be deleted: %n", filesToDelete.size());
		filesToDelete.forEach(
			file -> System.out.println("\t" + file.getAbsolutePath())
		);
		System.out.print("Are you sure (Y/[N])? ");
		Scanner scanner = new Scanner(System.in);
		// Any answer other than y or Y (after trimming) aborts, and an empty line counts as a
		// refusal.
		if (!scanner.nextLine().trim().equalsIgnoreCase("y")) {
			throw new RuntimeException("User aborted execution");
		}

		System.out.println("Deleting files...");
		filesToDelete.forEach(file -> {
			// A failed delete is only reported, and the remaining files are still processed.
			boolean success = file.delete();
			if (success) {
				System.out.printf("\t%s ... DONE%n", file.getAbsolutePath());
			} else {
				System.out.printf("\tFailed to delete %s%n", file.getAbsolutePath());
			}
		});
	}

	static Map<String, String> loadProps(File f)
	throws IOException {
		Properties p = new Properties();
		try (InputStream is = Files.newInputStream(f.toPath())) {
			p.load(is);
			// Copies only string-valued keys into a map that loadAllProperties later extends with
			// putAll.
			return p.stringPropertyNames().stream()
				.collect(Collectors.toMap(n -> n, name -> p.getProperty(name)));
		}
	}

	static Map<String, String> loadAllProperties()
	throws IOException {
		// The search order is the working directory, then tools, then ../tools, and the first
		// match fixes the root directory.
		File root = new File("installation.properties");
		if (!root.exists()) {
			root = new File("tools/installation.properties");
			if (!root.exists()) {
				root = new File("../tools/installation.properties");
			}
			if (!root.exists()) {
				throw new IOException("Cannot find \"installation.properties\" file.");
			}
		}
		// A file found in the working directory has no parent, so this yields null and the later
		// lookups resolve against the working directory.
		root = root.getParentFile();

		if (!new File(root, "../version.properties").exists()) {
			throw new RuntimeException("Cannot find \"version.properties\" file.");
		}

		Map<String, String> props = loadProps(new File(root, "installation.properties"));
		// Keys in version.properties override equal keys from installation.properties.
		props.putAll(loadProps(new File(root, "../version.properties")));
		return props;
	}

	public static void main(String[] args) {

		try {
			Map<String, String> props = loadAllProperties();
			do_upgrade(props);
		} catch (Exception e) {
			// An exception without a message gets its stack trace printed instead.
			if (e.getMessage() != null) {
				System.err.println("Execution failed: " + e.getMessage());
			} else {
				System.err.println("Execution failed: ");
				e.printStackTrace();
			}
			System.exit(-1);
		}
	}
}

package com.dalredex.vm.tc_adapter.soa;

import com.dalredex.vm.tc_adapter.uface.Dispatcher;
import com.dalredex.vm.tc_adapter.uface.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** Runs a script through Main as a user does (its System.exit refused) and returns what it printed. */
class Cli {
	static final String LOGIN = "tc.connect.http://localhost/tc\ntc.login.infodba.PASSWORD_PLACEHOLDER";

	static {
		// as Main does before any class reads its preferences
		try {
			System.getProperties().load(ClassLoader.getSystemResourceAsStream("varman.properties"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Interactive: the lines come from standard input. */
	static String run(String... lines) throws Exception {
		return main(new String[0], String.join("\n", lines));
	}

	/** Batch: the lines are a script resource run with -scr. */
	static String batch(String... lines) throws Exception {
		File f = new File(new File(Cli.class.getResource("/").toURI()), "test.scr");
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
		return main(new String[] { "-scr=test.scr" }, "");
	}

	/** A variable of the dispatcher's environment. */
	static Object env(String name) throws Exception {
		return new Dispatcher().Env(name);
	}

	private static String main(String[] args, String in) throws Exception {
		new File(System.getenv("TEMP")).mkdirs();
		// the dispatcher's environment outlives a run: forget the last run's script and epilog
		new Dispatcher().Set("arg::-scr", null);
		new Dispatcher().Set("_epilog", null);
		PrintStream out = System.out, err = System.err;
		InputStream sin = System.in;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		System.setErr(System.out);
		System.setIn(new ByteArrayInputStream(in.getBytes()));
		System.setSecurityManager(DataManager.mx_SecMan);
		try {
			Main.main(args);
		} catch (SecurityException e) {
			// Main ends with System.exit
		} finally {
			System.setSecurityManager(null);
			System.setOut(out);
			System.setErr(err);
			System.setIn(sin);
		}
		out.print(b);
		return b.toString();
	}
}

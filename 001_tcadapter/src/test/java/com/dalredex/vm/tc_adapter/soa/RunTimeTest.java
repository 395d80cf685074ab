/*
 * Runs the command line's own commands through Cli, either interactively or as a -scr script. It
 * covers variables and results, comments, sub scripts, exit and the epilog, error handling with
 * and without ~, __if blocks, result files, reflection on stored objects, and system commands.
 * Checks use the printed output and variables read back from the dispatcher.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** Jobs 1-6: the runtime commands of the command line. */
public class RunTimeTest {
	@Test
	public void scriptVariablesResultsAndEpilog() throws Exception {
		// The sub script sets $sub; the script below runs it through its !.@ line.
		Files.write(Paths.get("target/sub.scr"), "$sub==from sub script\n".getBytes());
		// cat.$a.$b must print hellohello, so $b ends up holding hello too. Lines after exit are
		// not run, but the epilog stored in $_epilog still is, adding epilog to the table log.
		String out = Cli.batch("$a==hello", "=world", "$b=%%", "# a comment", "cat.$a.$b", "$_epilog==ht.add.log.epilog",
				"!.@target/sub#scr", "exit", "=not reached");
		assertTrue(out.contains("{RET:java.lang.String} hellohello"));
		assertEquals("from sub script", Cli.env("sub"));
		assertFalse(out.contains("not reached"));
		assertTrue(((Hashtable<?, ?>) Cli.env("log")).contains("epilog"));
		// $$ is expected to return the whole variable table as a Hashtable.
		assertTrue(Cli.run("$all=$$").contains("{RET:java.util.Hashtable}"));
	}

	@Test
	public void failingCommandAbortsBatchUnlessTried() throws Exception {
		// In batch mode a failing command stops the script, and a leading ~ lets it go on;
		// interactively the next line runs anyway.
		assertFalse(Cli.batch("sys.exec.no_such_program_x", "=after").contains("after"));
		assertTrue(Cli.batch("~sys.exec.no_such_program_x", "=after").contains("after"));
		assertTrue(Cli.run("sys.exec.no_such_program_x", "=after").contains("after"));
		// "%~" prints the stack trace of the last error
		assertTrue(Cli.run("sys.exec.no_such_program_x", "%~").contains("\tat java.base/java.lang.ProcessBuilder.start"));
	}

	@Test
	public void conditionalBlocks() throws Exception {
		// x differs from y, so the __else branch runs; x equals x, so the second block runs.
		String out = Cli.batch("__if.x.y", "=skipped", "__else", "=taken", "__end", "__if.x.x", "=equal", "__end");
		assertFalse(out.contains("skipped"));
		assertTrue(out.contains("taken") && out.contains("equal"));
	}

	@Test
	public void resultFiles() throws Exception {
		// &f==path opens a result file and &f==text writes a line; &+ opens for append, so line2
		// follows line1 in the same file.
		Cli.batch("&f==target/result.txt", "&f==line1", "&f==^z", "&+g==target/result.txt", "&g==line2", "&g==^z");
		// Carriage returns are removed so that the comparison holds whatever line ends the
		// platform writes.
		assertEquals("line1\nline2\n", new String(Files.readAllBytes(Paths.get("target/result.txt"))).replace("\r", ""));
	}

	@Test
	public void objectsMapsAndText() throws Exception {
		// ht.add.m.b.k1 stores b under key k1, so ht.get.m.k1 prints b; $k keeps m's two keys, and
		// the length of abc is 3.
		String out = Cli.run("cat.x.y.z", "ht.add.m.b.k1", "ht.add.m.a.k2", "ht.get.m.k1", "$k=!.$m.##", "!.$k.unique.size",
				"$s==abc", "!.$s.length()", "!.$s.getClass().getSimpleName()", "!.$k.toUpperCase()", "format.$k.length();>>$k:!IDX",
				"info.$s", "info.$m", "!.$s.getBytes()", "!.$k.getClass().getSigners()");
		assertTrue(out.contains("{RET:java.lang.String} xyz\n") && out.contains("{RET:java.lang.String} b\n"));
		assertTrue(out.contains("{RET:java.lang.Integer} 2\n") && out.contains("{RET:java.lang.Integer} 3\n"));
		assertTrue(out.contains("{RET:java.lang.String} String\n") && out.contains("2|1\n2|2"));
		assertTrue(out.contains("Number of fields: 1"));
		// a method chain on a stored array leaves it as it was; info changes nothing
		assertTrue(Arrays.asList((Object[]) Cli.env("k")).containsAll(Arrays.asList("k1", "k2")));
		assertEquals(2, ((Hashtable<?, ?>) Cli.env("m")).size());
		// primitive arrays and null elements are shown
		assertTrue(out.contains("{RET:[0]:java.lang.Byte} 97\n") && out.contains("{RET:[1]:null} null"));
	}

	@Test
	public void systemCommands() throws Exception {
		// test.21 is expected to print 42 both as an Integer and as a Long; after set.echo.on,
		// each command is echoed as {CMD:...}.
		String out = Cli.run("sys.prop -name=java.version", "sys.version", "$p=sys.exec.true", "test.21", "set.echo.on", "=echoed");
		assertTrue(out.contains("{RET:java.lang.String} " + System.getProperty("java.version")));
		assertTrue(out.contains("Teamcenter SOA Interface") && out.contains("Integer: 42, Long: 42"));
		assertTrue(Cli.env("p") instanceof Process && out.contains("{CMD:=echoed}"));
	}
}

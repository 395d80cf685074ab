package com.dalredex.vm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import standin.Host;

/** Runs a command as the rich client does, on the UI thread, and answers the dialogs the job opens. */
final class Launcher {
	static final String TEMP = System.getenv("TEMP");
	static {
		new File(TEMP).mkdirs();
	}
	/** "title: message" of each dialog the last run opened. */
	static final List<String> dialogs = new ArrayList<>();
	/** {title, button label} in the order the dialogs are expected. */
	private static final List<String[]> answers = new ArrayList<>();

	/** The dialog titled title gets its button labelled label pressed; any other dialog is closed. */
	static void answer(String title, String label) {
		answers.add(new String[] { title, label });
	}

	/** Calls the handler of the command on rev ("ITEM~REV[@seq]") or the ptks; returns what the job printed. */
	static String run(String cmd, String rev, String... ptks) throws Exception {
		Display d = Display.getDefault();
		dialogs.clear();
		boolean[] done = { false };
		d.timerExec(100, new Runnable() {
			public void run() {
				if (done[0])
					return;
				for (Shell s : d.getShells())
					if (s.getParent() != null && !"Information".equals(s.getText()) && s.isVisible())
						answer(s);
				d.timerExec(100, this);
			}
		});
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Host.run(cmd, rev, ptks).dispose();
		} finally {
			done[0] = true;
			answers.clear();
			System.setOut(out);
		}
		return buf.toString();
	}

	private static void answer(Shell s) {
		String msg = "", label = null;
		for (int i = 0; label == null && i < answers.size(); i++)
			if (answers.get(i)[0].equals(s.getText()))
				label = answers.remove(i)[1];
		Button press = null;
		for (Control c : controls(s, new ArrayList<>()))
			if (c instanceof Label)
				msg += ((Label) c).getText();
			else if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(label))
				press = (Button) c;
		dialogs.add(s.getText() + ": " + msg);
		if (press != null)
			press.notifyListeners(SWT.Selection, new Event());
		else
			s.close();
	}

	private static List<Control> controls(Composite c, List<Control> all) {
		for (Control k : c.getChildren()) {
			all.add(k);
			if (k instanceof Composite)
				controls((Composite) k, all);
		}
		return all;
	}

	/** The file at path, deleted so that only the coming run can have written it. */
	static File fresh(String path) {
		File f = new File(path);
		f.delete();
		return f;
	}

	/** The text of f, waiting up to 5 s for it to be written (the start script runs in the background). */
	static String read(File f) throws Exception {
		for (int i = 0; i < 50 && f.length() == 0; i++)
			Thread.sleep(100);
		return Files.readString(f.toPath());
	}
}

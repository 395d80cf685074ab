package standin;

import com.teamcenter.rac.aif.AIFDesktop;
import com.teamcenter.rac.aif.AbstractAIFUIApplication;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentBOMWindow;
import com.teamcenter.rac.pse.common.BOMLineNode;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the rich client that loads the plug-in: opens a workbench window, opens a BOM
 * window on the given revision and selects its top line (with "@seq", the child line at that
 * position), or (revision "-") selects the given PTK revisions, finds the handler that plugin.xml registers for
 * the command id and calls it as the host does.
 * <p>
 * Usage: Host &lt;command id&gt; &lt;ITEM~REV[@seq]&gt; [&lt;PTK ITEM~REV&gt; ...]
 */
public class Host {
	public static void main(String[] args) throws Exception {
		String[] ptks = new String[args.length > 2 ? args.length - 2 : 0];
		System.arraycopy(args, Math.min(2, args.length), ptks, 0, ptks.length);
		Shell shell = run(args[0], args.length > 1 ? args[1] : null, ptks);
		Display d = shell.getDisplay();
		// the event loop runs until the handler's info dialog is closed
		while (!shell.isDisposed() && shell.getShells().length > 0)
			if (!d.readAndDispatch())
				d.sleep();
		shell.dispose();
	}

	/** Opens the window, builds the event with the selection and calls the handler; returns the window. */
	public static Shell run(String commandId, String rev, String... ptks) throws Exception {
		Shell shell = new Shell(Display.getDefault());
		shell.setText("Rich client stand-in - " + commandId);
		shell.setSize(1000, 800);
		shell.open();
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (p, m, a) -> "getShell".equals(m.getName()) ? shell : null);

		TCComponent[] targets = new TCComponent[ptks.length];
		for (int i = 0; i < ptks.length; i++)
			targets[i] = TCComponent.of(revision(ptks[i]));
		new AIFDesktop(new AbstractAIFUIApplication(targets));
		StructuredSelection selection = new StructuredSelection(targets);
		if (rev != null && !"-".equals(rev)) {
			String[] r = rev.split("@", 2);
			BOMLineNode top = new BOMLineNode(TCComponentBOMWindow.open(TCComponent.of(revision(r[0]))).getTopBOMLine(), null);
			top.expand(1);
			selection = new StructuredSelection(top);
			for (int i = 0; r.length > 1 && i < top.getChildCount(); i++)
				if (r[1].equals(((BOMLineNode) top.getChildAt(i)).getProperty("bl_sequence_no")))
					selection = new StructuredSelection(top.getChildAt(i));
		}

		EvaluationContext context = new EvaluationContext(null, selection);
		context.addVariable("activeWorkbenchWindow", window);
		context.addVariable("selection", selection);
		ExecutionEvent event = new ExecutionEvent(new CommandManager().getCommand(commandId),
				Collections.emptyMap(), null, context);
		IHandler handler = (IHandler) Class.forName(handlerClass(commandId)).getDeclaredConstructor().newInstance();
		handler.execute(event);
		return shell;
	}

	/** A revision given as ITEM~REV. */
	static Rec revision(String id) {
		Store st = Store.get();
		int sep = id.lastIndexOf(Store.REV_SEP);
		Rec item = st.findItem(id.substring(0, sep));
		if (item != null)
			for (Rec r : st.refValue(item, "revision_list"))
				if (id.substring(sep + 1).equals(r.p.get("item_revision_id")))
					return r;
		throw new IllegalArgumentException("No item revision " + id);
	}

	/** The handler class that a plugin.xml on the class path registers for the command. */
	static String handlerClass(String commandId) throws Exception {
		Enumeration<URL> e = Host.class.getClassLoader().getResources("plugin.xml");
		while (e.hasMoreElements()) {
			NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(e.nextElement().openStream())
					.getElementsByTagName("handler");
			for (int i = 0; i < l.getLength(); i++)
				if (commandId.equals(((Element) l.item(i)).getAttribute("commandId")))
					return ((Element) l.item(i)).getAttribute("class");
		}
		throw new IllegalArgumentException("No handler registered in plugin.xml for command " + commandId);
	}
}

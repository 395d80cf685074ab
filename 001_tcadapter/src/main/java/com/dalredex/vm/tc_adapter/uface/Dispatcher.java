package com.dalredex.vm.tc_adapter.uface;

import com.dalredex.vm.tc_adapter.helpers.Arr;

import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Command line interface reading commands from input streams and dispatching them
 * to registered command handlers <br>
 */
public class Dispatcher {
  /**
   * String concatenation calls this toString, so each prompt shows the current time.
   */
  private final SimpleDateFormat _TS_ = new SimpleDateFormat("HH:mm:ss.SSS") {

    public String toString() {
      return "{" + format(new Date()) + "} ";
    }
  };
  /**
   * Run compares these sentinel results by reference, so handlers must return these constants.
   */
  public static final Object CW_EXIT = "__CW_EXIT";
  public static final Object CW_ABORT = "__CW_ABORT";
  public static final Object CW_SKIP = "__CW_SKIP";
  public boolean echo_on = false;
  public int rc = 0;
  private boolean try_on = false;

  private class InReader {

    LineNumberReader in;
    boolean batch_mode = false;

    private InReader(InputStreamReader in, boolean mode) {
      batch_mode = mode;
      this.in = new LineNumberReader(in);
    }
  }

  private Vector<InReader> v_in = new Vector<InReader>();

  public void AddStream(InputStreamReader in, boolean isBatch) {
    // The newest stream goes first and is read until exhausted or aborted, then Run falls back to
    // the one added before it.
    v_in.add(0, new InReader(in, isBatch));
  }

  private InReader inRdr() {
    return v_in.elementAt(0);
  }

  public PrintStream out = System.out;
  public PrintStream err = System.err;

  /**
   * Command handler<br>
   * Following methods are invoked by the dispatcher<p>
   * &nbsp; # <b>public abstract Object Do(final String cmd, final Dispatcher dispatcher) throws {Exception}</b><br>
   * &nbsp;&nbsp; Invoked in the command evaluation when the command has the following format:<br>
   * &nbsp;&nbsp;&nbsp; <i>HANDLER_ID[.ARG0[.&nbsp;...]]</i><br>
   * &nbsp;&nbsp; Returned value is handled by Dispatcher as returned value of the evaluated command.
   * <br>
   * &nbsp; # <b>public abstract void handleRet(final String cmd, final Object cmdRet, final Dispatcher dispatcher) throws {Exception}</b><br>
   * &nbsp;&nbsp; Invoked immediately after the evaluated command with its result.<br>
   */
  public static interface CmdHandler {

    /**
     * Evaluates command<br>
     * To prepare data, it could call methods of Dispatcher fo environment based parameters.
     * @param cmd Command line
     * @param d Dispatcher
     * @return Whaterver is returned from internaly invoked method.
     * @throws Exception
     */
    public abstract Object Do(final String cmd, final Dispatcher d) throws Exception;

    /**
     * This ethod is beein called automatically and immediately after the command handler method.
     * @param cmd Command line
     * @param cmdRet Value returned from Do method
     * @param d The Dispatcher
     * @throws Exception Exception
     */
    public abstract void handleRet(final String cmd, final Object cmdRet, final Dispatcher d) throws Exception;
  };

  /**
   * Handlers and environment are static and shared by every Dispatcher. Parameters and args belong
   * to one instance and reflect the last parsed command.
   */
  private static Hashtable<Object, CmdHandler> handlers = new Hashtable<Object, CmdHandler>();
  private static Hashtable<Object, Object> env = new Hashtable<Object, Object>();
  private Hashtable<Object, Object> pars = new Hashtable<Object, Object>();
  private String[] args = null;

  public Object List() throws Exception {
    ArrayList<Object> ret = new ArrayList<Object>(env.keySet());
    // Keys are sorted with the default locale's collator.
    Collections.sort(ret, Collator.getInstance());
    return ret;
  }

  /**
   * Get envoronment variable by value name <br>
   * Looks in the environment table first, then in the system environment under
   * the name prefixed with the current handler id and "::", then evaluates the defaults.<br>
   *
   * @param name
   * @param defaults
   * @return Found value or null
   * @throws Exception Lookup problems
   */
  public Object Env(Object name, Object defaults) throws Exception {
    if (name == null) {
      return null;
    }
    Object ret = env.get(name);
    // The system environment is consulted only after a command has been parsed, under "<handler
    // id>::<name>".
    if (ret == null && args != null) {
      ret = System.getenv(args[0] + "::" + name);
    }
    if (ret == null && defaults != null) {
      // Defaults pass through evalArg, so a "$name" default reads another variable.
      ret = evalArg(defaults);
    }
    return ret;
  }

  public Object Env(Object name) throws Exception {
    return Env(name, null);
  }

  public Object Input(String ref, Object defaults) throws Exception {
    boolean shallHide = false;
    if (ref == null) {
      return null;
    }
    // A leading "-" is ignored, and a leading "~" masks the echoed value as "***".
    while (ref.startsWith("-")) {
      ref = ref.substring(1);
    }

    while (ref.startsWith("~")) {
      ref = ref.substring(1);
      shallHide = true;
    }

    // Lookup order is the command's -name=value parameters, then Env and defaults, then a prompt.
    Object val = pars.get(ref);
    if (val == null) {
      val = Env(ref, defaults);
    }
    // Prompts only in interactive mode with no buffered input. The answer is kept for later Input
    // calls in the same command.
    if (val == null && !inRdr().batch_mode && !inRdr().in.ready()) {
      val = evalArg(ReadLN("  -" + ref + "?"));
      pars.put(ref, val);
    } else {
      out.println("  -" + ref + "=" + (!shallHide ? val : (val == null) || "".equals(val) ? "" : "***"));
    }
    return val;
  }

  public Object Input(String ref, int argno, Object defaults) throws Exception {
    // args[0] is the handler id, so argno 1 is the first dotted argument: "M.a.b" gives "a" for 1.
    Object ret = args.length > argno ? evalArg(args[argno]) : null;
    if (ret == null) {
      ret = Input(ref, defaults);
    } else {
      out.println("  " + ref + "=" + (!ref.startsWith("~") ? ret : "***"));
    }
    return ret;
  }

  public Object Input(String ref, int argno) throws Exception {
    return Input(ref, argno, null);
  }

  public Object Input(String ref) throws Exception {
    return Input(ref, null);
  }

  /**
   * Sets an environment variable; a null or empty value removes it <br>
   * @param name Environment entry name
   * @param  value Value to be assigned, evaluated by evalArg
   * @throws Exception Exception
   * @return Old value
   */
  public Object Set(Object name, Object value) throws Exception {
    if (name == null) {
      return null;
    }
    Object ret = env.get(name);
    if (value != null) {
      value = evalArg(value);
    }
    // A null or empty value removes the entry. A null name does nothing, which DoCmd relies on
    // when no "$name=" prefix is given.
    if (value == null || "".equals(value)) {
      env.remove(name);
    } else {
      env.put(name, value);
    }
    return ret;
  }

  public void AddHandler(String id, CmdHandler hdl) {
    handlers.put(id, hdl);
  }

  public String ReadLN(String question) throws Exception {
    out.print(question);
    return inRdr().in.readLine();
  }

  public void WriteLN(Object p) {
    out.println(p);
  }

  public Object evalArg(Object arg) throws Exception {
    // "$$" yields the whole environment table and "$name" a variable. "*name" yields the class
    // name of a variable, or the argument unchanged when it is unset. Other values are returned
    // unchanged.
    if (arg != null && arg instanceof String) {
      if ("$$".equals(arg)) {
        arg = env;
      } else {
        if (arg.toString().startsWith("$")) {
          arg = Env(arg.toString().substring(1));
        } else if (arg.toString().startsWith("*")) {
          Object val = Env(arg.toString().substring(1));
          arg = (val != null ? val.getClass().getName() : arg);

        }
      }
    }
    return arg;
  }

  private String cmdl2args_cmd(String cmd_line) throws Exception {
    // Parameters are cleared for each command, and "_raw_" keeps the full line.
    pars.clear();
    pars.put("_raw_", cmd_line);
    // Parameters must follow " -", and fields without "=" or starting with it are dropped. "M.x
    // -id=$top -n=3" sets id from variable top and n to "3", and returns "M.x". A value containing
    // " -" is cut there.
    String[] fields = cmd_line.split(" -");
    for (int i = 1; i < fields.length; i++) {
      int pos = fields[i].indexOf("=");
      if (pos > 0) {
        String name = fields[i].substring(0, pos).trim();
        String value = fields[i].substring(pos + 1).trim();
        pars.put(name, evalArg(value));
      }
    }
    return fields[0].trim();
  }

  public Object DoCmd(String cmd) throws Exception {
    Object ret = null;
    String envName = null;
    String writerName = null;
    if (cmd == null) {
      return null;
    }

    try {
      // "$name=" stores the result, "&name=" writes it to a file
      while (true) {
        // Prefixes may repeat, as in "$r=&f=M.x".
        if (cmd.startsWith("$")) {
          int pos = cmd.indexOf("=");
          if (pos >= 0) {
            envName = cmd.substring(1, pos).trim();
            cmd = cmd.substring(pos + 1);
            continue;
          }
        }
        if (!cmd.startsWith("&")) {
          break;
        }
        int pos = cmd.indexOf("=");
        if (pos < 0) {
          break;
        }
        writerName = cmd.substring(1, pos).trim();
        cmd = cmd.substring(pos + 1);
      }

      String trimmed = cmd.trim();
      // "%" is the last result, "%%" the one before it, and "=text" a literal.
      if ("%".equals(trimmed)) {
        ret = Env("%");
      } else if ("%~".equals(trimmed)) {
        // prints the stack trace of the last error, which is kept in "%#"
        ret = Env("%#");
        if (ret instanceof Exception) {
          ((Exception) ret).printStackTrace();
        }
        return null;
      } else {
        if (trimmed.startsWith("=")) {
          ret = trimmed.substring(1);
        } else if ("%%".equals(trimmed)) {
          ret = Env("%%");
        } else {
          String form = cmdl2args_cmd(cmd);
          // The handler id is the text before the first dot. For an unknown id the command text
          // itself is the result.
          args = form.split("\\.");
          CmdHandler hdl = handlers.get(args[0].trim());
          if (hdl != null) {
            ret = hdl.Do(cmd, this);
            hdl.handleRet(cmd, ret, this);
          } else {
            ret = cmd;
          }
        }
        // Set("%") returns the previous result, which moves to "%%". Both pass through evalArg, so
        // "=$x" yields the value of x, and an empty result removes "%" and ends as null.
        Set("%%", Set("%", ret));    //Allways temporarly in env var
      }

      // ret is reread from "%", so the evaluated value is returned. A null envName stores nothing.
      Set(envName, ret = Env("%"));
      if (ret != null && writerName != null) {
        FileWriter fw = null;
        // The first "&name=" opens a FileWriter on the file named by the result and keeps it under
        // name, with "+" selecting append. Later results are written as lines, and "^z" closes and
        // removes the writer.
        boolean append = writerName.startsWith("+");
        if (append) {
          writerName = writerName.substring(1);
        }
        if ((fw = (FileWriter) Env(writerName)) == null) {
          Set(writerName, new FileWriter((String) Env("%"), append));
        } else if ("^z".equals(ret)) {
          fw.close();
          Set(writerName, "");
        } else {
          fw.write(getDisplayValue(ret, true) + Arr.endl);
        }
      }
      return ret;
    } catch (Exception ee) {
      rc = -1;
      String err_msg="";
      // The exception is kept in "%#". With a "~" prefix the message goes to out instead of err.
      Set("%#", ee);
      PrintStream my_out = try_on ? out : err;
      err_msg=ee.getMessage();
      // the epilog runs after every stream is closed, as in batch mode
      boolean batch_mode = v_in.isEmpty() || inRdr().batch_mode;
      if (!batch_mode) {
        StackTraceElement[] ste = ee.getStackTrace();
        int pos = ste.length;
        // ste[pos] ends at the innermost frame of the bottom run of frames containing "dalredex", or
        // at ste[1] when that run reaches the top.
        for (; pos > 0 && ste[pos - 1].toString().indexOf("dalredex") == -1; pos--);
        for (; pos > 1 && ste[pos - 1].toString().indexOf("dalredex") > -1; pos--);

        err_msg = "{ERR:" + ee.getClass().getName() + "} " + ee.getMessage() + "  [ in " + ste[pos] + " ... ]";
      }
      if (batch_mode) {
        String progress = (String) Env("progress");
        if (progress != null) {
          my_out.print("[" + progress + "]  ERROR:  ");
        }
      }
      my_out.println(err_msg);
      my_out.flush();
      // Batch mode without "~" returns CW_ABORT, which ends the current stream in Run. Otherwise
      // the result is null.
      return ret = try_on || !batch_mode ? null : CW_ABORT;
    }
  }

  private String getDisplayValue(Object what, boolean isBatch) throws Exception {
    String ret = "";
    if (what == null) {
      return ret;
    }
    if (!isBatch) {
      ret += "{RET:" + what.getClass().getName() + "} ";
    }
    if (what.getClass().isArray()) {
      Object arr[] = new Object[Array.getLength(what)];
      for (int i = 0; i < arr.length; i++) {
        arr[i] = Array.get(what, i);
      }
      if (!isBatch) {
        ret += Arr.endl + "{RET:$size=" + arr.length + "}" + Arr.endl;
      }

      // Shows at most 200 elements of an array. Interactive mode adds type and size tags.
      for (int i = 0; i < arr.length && i < 200; i++) {
        ret += (i > 0 ? Arr.endl : "");
        if (!isBatch) {
          ret += "{RET:[" + i + "]" + ":" + (arr[i] != null ? arr[i].getClass().getName() : null) + "} ";
        }
        ret += arr[i];
      }
    } else {
      ret += what;
    }
    return ret;
  }

  public void Run() throws Exception {
    Object doRet = null;
    while (v_in.size() > 0) {
      // doRet is kept across streams, so after CW_ABORT the remaining streams are closed without
      // being read. CW_EXIT ends only the current stream.
      while (doRet != CW_ABORT) {
        String cmd;
        rc = 0;
        try_on = false;

        if ((cmd = ReadLN(_TS_ + " #>")) == null) {
          break;
        }
        cmd = cmd.trim();
        // "__else" flips skipping in either state. A handler returning CW_SKIP starts skipping,
        // lines up to "__end" are then ignored, and "__end" itself is run as a command.
        if ("__else".equals(cmd)) {
          doRet = doRet != CW_SKIP ? CW_SKIP : null;
          continue;
        } else if (doRet == CW_SKIP && !"__end".equals(cmd)) {
          continue;
        }

        doRet = null;

        if (echo_on) {
          out.println("{CMD:" + cmd + "}");
        }
        // Blank and "#" lines are echoed but not run.
        if (cmd.length() == 0 || cmd.startsWith("#")) {
          continue;
        }
        if (cmd.startsWith("~")) {
          try_on = true;
          cmd = cmd.substring(1);
        }

        if ((doRet = DoCmd(cmd)) != CW_EXIT && doRet != CW_ABORT) {
          out.println(getDisplayValue(doRet, false));
        } else {
          break;
        }
      }
      InReader curStream = v_in.remove(0);
      curStream.in.close();
    }

    // The epilog runs once, after all streams are closed.
    String epilog = (String) Env("_epilog");
    if (epilog != null) {
      out.print("#>>");
      if (echo_on) {
        out.println("{CMD:" + epilog + "}");
      }
      DoCmd(epilog);
    }
  }
}

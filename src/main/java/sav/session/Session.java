/*
 * Holds the state of one script-running session: a root directory, a variable store, the open data
 * bases, the error and failure lists, and optional printers and status sinks that running scripts
 * update. Construction builds the data-base table, the expression editor, a preset specification
 * table and a report buffer, then fixes the root directory and attaches a class cache shared by
 * every session with the same root. Scripts run through z, analyse or execute, which fill the
 * session's warning lists; z turns them into a return code or an exception. close closes the
 * bases, then takes a new specification snapshot or first restores it, depending on whether errors
 * were recorded, and clears warnings and line state.
 */
package sav.session;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import sav.exception.NonRecognizableNumberException;
import sav.outfit.DataList;
import sav.outfit.Fielder;
import sav.outfit.Lexis;

public class Session implements Lexis {
	/**
	 * Shared map from encoded keys to negative integer codes, filled once by the static block; two
	 * different keys both map to -3.
	 */
	static final Hashtable hTypes = new Hashtable();
	/**
	 * Ten slots, of which the static block fills only indices 1 to 6; the rest stay null.
	 */
	static final String[] types = new String[10];
	/**
	 * Class caches keyed by root path and shared by every Session in the JVM; pobase reads and
	 * fills it while synchronized on the map itself.
	 */
	static final Hashtable poHash = new Hashtable();
	Commutator comm = new Commutator();
	PageTransaction spec;
	/**
	 * Variable store behind set, get, association and closeVar; initSpec clears it when it already
	 * exists, and storeSpec and restoreSpec keep it in step with spec.
	 */
	KeyedStore vh;
	LineStatus stLine, stDataLine;
	Status stProcess;
	Status stDataBase;
	Printer prtMessage;
	Printer prtReport;
	/**
	 * Backs the default report printer; report() drains it.
	 */
	StringWriter sw;
	Statement curStm;
	/**
	 * The clear methods replace these lists with new ones rather than emptying them.
	 */
	DataList errList;
	DataList failList;
	boolean scr_modify;
	String rootPath;
	Object context;
	boolean hideScriptStatus;
	ClassCache pob;
	/**
	 * Table of open bases; every base-opening method replaces db with the base this table returns,
	 * and an empty name means the path of the current db.
	 */
	PageTable dbh;
	ExpressionEditor db;
	boolean bsn = true;
	boolean emptyLineReporting;
	/**
	 * Defaults make z throw on errors but return 0 on failures, until the setters change them.
	 */
	boolean errExcepted = true;
	boolean failExcepted;
	User user;

	/**
	 * Runs once per class load, before any Session exists, so hTypes and types are ready for every
	 * instance.
	 */
	static
	{
		types[1] = decode("");
		types[2] = decode("");
		types[3] = decode("");
		types[4] = decode("");
		types[5] = decode("");
		types[6] = decode("");
		hTypes.put(decode(""), new Integer(-1));
		hTypes.put(decode(""), new Integer(-2));
		hTypes.put(decode(""), new Integer(-3));
		hTypes.put(decode(""), new Integer(-3));
		hTypes.put(decode(""), new Integer(-4));
		hTypes.put(decode(""), new Integer(-5));
		hTypes.put(decode(""), new Integer(-6));
	}

	/**
	 * The root is the working directory, because new File("") resolves against it; if
	 * canonicalising fails the absolute path is used instead.
	 */
	public Session()
	{
		construct();
		File root = new File("");
		try {
			rootPath = root.getCanonicalPath();
		}
		catch (IOException e)
		{
			rootPath = root.getAbsolutePath();
		}
		pob = pobase();
	}

	/**
	 * Unlike the default constructor, a root that does not exist after separator correction raises
	 * IOException, and canonicalisation errors are not caught.
	 */
	public Session(String path) throws IOException
	{
		construct();
		File root = correctFile(new File(path));
		if (!root.exists())
			throw new IOException(root.toString() + decode(""));
		rootPath = root.getCanonicalPath();
		pob = pobase();
	}

	public String rootPath()
	{
		return rootPath;
	}

	/**
	 * dbh and db must exist before initSpec runs; vh is still null at that point, so initSpec
	 * skips clearing it and the store is created afterwards.
	 */
	void construct()
	{
		dbh = new PageTable();
		db = new ExpressionEditor(this);
		try
		{
			initSpec();
		}
		catch (IOException uncaught)
		{
		}
		vh = new KeyedStore();
		errList = new DataList();
		failList = new DataList();
		sw = new StringWriter();
		prtReport = new WPrinter(new PrintWriter(sw));
	}

	/**
	 * Builds a new PageTransaction in three groups, one per CompoundName of code 4, 5 and 6: each
	 * pushes level 58, enters a run of names each assigned that compound name, resets, then pushes
	 * level 56 under the compound name and adds its items. The final takeSnapshot gives
	 * restoreSpec a baseline. Any exception is printed and rethrown as IllegalStateException, and
	 * calling this again discards the previous table and clears vh.
	 */
	public void initSpec() throws IOException
	{
		if (vh != null)
			vh.clearAll();
		spec = new PageTransaction();
		try
		{
			CompoundName sx1 = new CompoundName(4);
			spec.pushLevel(58);
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx1);
			// Reset ends the name list before the item list for the same compound name begins.
			spec.reset();
			spec.pushLevel(56);
			// Items added next belong to sx1 at level 56, not to the top level.
			spec.entry(sx1).pushLevel(56);
			spec.item(decode(""));
			spec.item("");
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item("");
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.reset();
			CompoundName sx2 = new CompoundName(5);
			spec.pushLevel(58);
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry("");
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx2);
			spec.nextEntry();
			spec.reset();
			spec.pushLevel(56);
			spec.entry(sx2).pushLevel(56);
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item("");
			spec.item(decode(""));
			spec.item("");
			spec.item(decode(""));
			spec.item("");
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item("");
			spec.item("");
			spec.item(decode(""));
			spec.item("");
			spec.reset();
			// These four items follow a reset with no pushLevel, so they are added at whatever
			// level reset leaves.
			spec.item(decode(""));
			spec.item("");
			spec.item(decode(""));
			spec.item(decode(""));
			CompoundName sx3 = new CompoundName(6);
			spec.pushLevel(58);
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.nextEntry();
			spec.entry(decode(""));
			spec.assign(58, sx3);
			spec.reset();
			spec.pushLevel(56);
			spec.entry(sx3).pushLevel(56);
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.item(decode(""));
			spec.reset();
			// This snapshot is the state close falls back to when a run ends with errors.
			spec.takeSnapshot();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns 1 for a clean run, -1 for errors when errExcepted is off and 0 for failures only
	 * when failExcepted is off; otherwise throws ZException carrying the script name and the
	 * matching list text. Errors are checked first, so a script with both errors and failures
	 * takes the error path.
	 */
	public int z(String scriptName)
	{
		Script script = new Script(scriptName);
		script.execute(this);
		if (script.hasErrors())
			if (isErrExcepted())
				throw new ZException("\n" + scriptName + "\n" + errList.toString());
			else
				return -1;
		else if (script.hasFailures())
			if (isFailExcepted())
				throw new ZException("\n" + scriptName + "\n" + failList.toString());
			else
				return 0;
		return 1;
	}

	public void analyse(Script script)
	{
		script.analyse(this);
	}

	public void execute(Script script)
	{
		script.execute(this);
	}

	/**
	 * Returns the text printed since the last call and empties the buffer; after setReportPrinter
	 * the buffer no longer receives output, so this returns only what was already in it.
	 */
	public String report()
	{
		String rep = sw.toString();
		if (rep.length() != 0)
			sw.getBuffer().setLength(0);
		return rep;
	}

	/**
	 * Errors come first, then failures, in list order; the array is sized from both counts
	 * together.
	 */
	public Warning[] warnings()
	{
		Warning[] warnings = new Warning[countWarnings()];
		int off = 0;
		for (Error errs : errors())
			warnings[off++] = errs;
		for (Failure fails : failures())
			warnings[off++] = fails;
		return warnings;
	}

	/**
	 * Walks the list cursor with getFirst and getNext, taking exactly size() steps.
	 */
	public Error[] errors()
	{
		Error[] errs = new Error[errList.size()];
		Error err = (Error)errList.getFirst();
		for (int errItem = 0; errItem < errs.length; errItem++)
		{
			errs[errItem] = err;
			err = (Error)errList.getNext();
		}
		return errs;
	}

	public Failure[] failures()
	{
		Failure[] fails = new Failure[failList.size()];
		Failure fail = (Failure)failList.getFirst();
		for (int failItem = 0; failItem < fails.length; failItem++)
		{
			fails[failItem] = fail;
			fail = (Failure)failList.getNext();
		}
		return fails;
	}

	public boolean hasWarnings()
	{
		return hasErrors() || hasFailures();
	}

	public boolean hasErrors()
	{
		return !errList.isEmpty();
	}

	public boolean hasFailures()
	{
		return !failList.isEmpty();
	}

	public int countWarnings()
	{
		return countErrors() + countFailures();
	}

	public int countErrors()
	{
		return errList.size();
	}

	public int countFailures()
	{
		return failList.size();
	}

	public void clearWarnings()
	{
		errList = new DataList();
		failList = new DataList();
	}

	public void clearErrors()
	{
		errList = new DataList();
	}

	public void clearFailures()
	{
		failList = new DataList();
	}

	public Statement curStatement()
	{
		return curStm;
	}

	public void setReportPrinter(Printer p)
	{
		prtReport = p;
	}

	public Printer getReportPrinter()
	{
		return prtReport;
	}

	/**
	 * Any report text not yet fetched through report() is discarded with the old buffer.
	 */
	public void clearReportPrinter()
	{
		sw = new StringWriter();
		prtReport = new WPrinter(new PrintWriter(sw));
	}

	public void setMessagePrinter(Printer p)
	{
		prtMessage = p;
	}

	public Printer getMessagePrinter()
	{
		return prtMessage;
	}

	public void clearMessagePrinter()
	{
		prtMessage = null;
	}

	public void setProcessStatus(Status st)
	{
		stProcess = st;
	}

	public Status getProcessStatus()
	{
		return stProcess;
	}

	public void clearProcessStatus()
	{
		stProcess = null;
	}

	public void setScriptLineStatus(LineStatus st)
	{
		stLine = st;
	}

	public LineStatus getScriptLineStatus()
	{
		return stLine;
	}

	public void clearScriptLineStatus()
	{
		stLine = null;
	}

	public void setDataLineStatus(LineStatus st)
	{
		stDataLine = st;
	}

	public LineStatus getDataLineStatus()
	{
		return stDataLine;
	}

	public void clearDataLineStatus()
	{
		stDataLine = null;
	}

	/**
	 * Shows the current base path on the new status at once; a null argument throws
	 * NullPointerException here.
	 */
	public void setDataBaseStatus(Status st)
	{
		(stDataBase = st).set(db.getPath());
	}

	public Status getDataBaseStatus()
	{
		return stDataBase;
	}

	public void clearDataBaseStatus()
	{
		stDataBase = null;
	}

	/**
	 * This and the following line and process helpers do nothing when no sink is set;
	 * getScriptLine then returns 0 and the getters return null.
	 */
	void setProcess(String process)
	{
		if (stProcess != null)
			stProcess.set(process);
	}

	String getProcess()
	{
		return stProcess != null ? stProcess.get() : null;
	}

	void clearProcess()
	{
		if (stProcess != null)
			stProcess.clear();
	}

	void setScriptLine(String line)
	{
		if (stLine != null)
			stLine.set(line);
	}

	public void setScriptLine(int lineno)
	{
		if (stLine != null)
			stLine.set(lineno);
	}

	public int getScriptLine()
	{
		return stLine != null ? stLine.getNumber() : 0;
	}

	public void clearScriptLine()
	{
		if (stLine != null)
			stLine.clear();
	}

	void setDataLine(String line)
	{
		if (stDataLine != null)
			stDataLine.set(line);
	}

	void setDataLine(int lineno)
	{
		if (stDataLine != null)
			stDataLine.set(lineno);
	}

	String getDataLine()
	{
		return stDataLine != null ? stDataLine.get() : null;
	}

	void clearDataLine()
	{
		if (stDataLine != null)
			stDataLine.clear();
	}

	void printMessage(String mess)
	{
		if (prtMessage != null)
			prtMessage.println(mess);
	}

	void flushMessage()
	{
		if (prtMessage != null)
			prtMessage.flush();
	}

	void flushReport()
	{
		if (prtReport != null)
			prtReport.flush();
	}

	public void setCommutator(Commutator c)
	{
		comm = c;
	}

	public Commutator getCommutator()
	{
		return comm;
	}

	/**
	 * Closes the current base and every table entry first. With errors, spec is restored and a new
	 * snapshot taken only when Flags.flag is set; without errors a snapshot is taken directly.
	 * Unlike finalize, printers are not flushed.
	 */
	public void close() throws IOException
	{
		db.close();
		dbh.closeAll();
		if (hasErrors())
		{
			restoreSpec();
			if (Flags.flag)
				storeSpec();
		}
		else
			storeSpec();
		clearWarnings();
		curStm = null;
		clearScriptLine();
		clearDataLine();
	}

	/**
	 * Snapshot before reload, so the store reloads from the committed state.
	 */
	void storeSpec() throws IOException
	{
		spec.takeSnapshot();
		vh.reloadAll();
	}

	/**
	 * Flushes pending spec changes and writes the variable store back into spec.
	 */
	void restoreSpec() throws IOException
	{
		spec.flushStore();
		vh.saveTo(spec);
	}

	/**
	 * Also clears the variable store and flushes both printers, but neither stores nor restores
	 * spec.
	 */
	protected void finalize() throws IOException
	{
		db.close();
		dbh.closeAll();
		vh.clearAll();
		clearWarnings();
		curStm = null;
		clearScriptLine();
		clearDataLine();
		flushMessage();
		flushReport();
	}

	/**
	 * Rewrites the separator foreign to this platform: with '/' as separator, "a\b\c" has its last
	 * '\' at index 3, so it becomes "a/b/c"; with '\', "a/b" becomes "a\b". A path with no foreign
	 * separator returns the same File object.
	 */
	static File correctFile(File file)
	{
		char sep = File.separatorChar;
		String path = file.getPath();
		int ind = sep == '/' ? path.lastIndexOf('\\') : path.lastIndexOf('/');
		if (ind >= 0)
		{
			if (sep == '/')
			{
				path = path.replace('\\', sep);
				if (Flags.flag)
					path = path.replace('/', sep);
			}
			else
				path = path.replace('/', sep);
			file = new File(path);
		}
		return file;
	}

	public void setContext(Object context)
	{
		this.context = context;
	}

	public Object getContext()
	{
		return context;
	}

	/**
	 * Relative paths resolve against the session root: with root "/work", "data/x" becomes
	 * "/work/data/x".
	 */
	File absoluteFile(File f)
	{
		return f.isAbsolute() ? f : new File(rootPath, f.getPath());
	}

	public void hideScriptStatus(boolean on)
	{
		hideScriptStatus = on;
	}

	boolean hideScriptStatus()
	{
		return hideScriptStatus;
	}

	/**
	 * Splits on ':' and tries each part as a number; a part that is not one is split on spaces
	 * into string names chained with code 33. Parts are then chained with code 56, so "1:a b"
	 * gives (1) 56 ((a) 33 (b)).
	 */
	static CompoundName cnc(String xpr)
	{
		CompoundName expr = null;
		Fielder space = new Fielder(xpr, ':');
		while (space.hasNext())
		{
			String vals = space.next();
			CompoundName valExpr = cncn(vals);
			if (valExpr == null)
			{
				Fielder dump = new Fielder(vals, ' ');
				while (dump.hasNext())
				{
					String dumpItem = dump.next();
					CompoundName dumpExpr = new CompoundName(dumpItem, false); // string
					if (valExpr == null)
						valExpr = dumpExpr;
					else
						valExpr = new CompoundName(valExpr, 33, dumpExpr);
				}
			}
			if (expr == null)
				expr = valExpr;
			else
				expr = new CompoundName(expr, 56, valExpr);
		}
		return expr;
	}

	/**
	 * Returns null instead of throwing when the text is not a recognisable number.
	 */
	static CompoundName cncn(String value)
	{
		CompoundName expr = null;
		try
		{
			expr = new CompoundName(value, true); // number
		}
		catch (NonRecognizableNumberException nonNumber)
		{
		}
		return expr;
	}

	static CompoundName cnc(int number)
	{
		return new CompoundName(number);
	}

	/**
	 * Opens the named base through the table, explores it, shows it on the status sink and returns
	 * a new Base wrapper for this session.
	 */
	public Base exploreBase(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.open(this, rootPath, name);
		db.explore();
		if (stDataBase != null)
			stDataBase.set(name);
		return base();
	}

	public Base exploreBase() throws IOException
	{
		return exploreBase("");
	}

	public void openBase(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.open(this, rootPath, name);
		db.open();
		if (stDataBase != null)
			stDataBase.set(name);
	}

	public void openBase() throws IOException
	{
		openBase("");
	}

	public void modifyBase(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.open(this, rootPath, name);
		db.modify();
		if (stDataBase != null)
			stDataBase.set(name);
	}

	public void modifyBase() throws IOException
	{
		modifyBase("");
	}

	/**
	 * Same as modifyBase, followed by a reload of the base.
	 */
	public void clearBase(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.open(this, rootPath, name);
		db.modify();
		if (stDataBase != null)
			stDataBase.set(name);
		db.reload();
	}

	public void clearBase() throws IOException
	{
		clearBase("");
	}

	/**
	 * Closes the table entry for the current path; the db field keeps its reference to that base.
	 */
	public void closeBase() throws IOException
	{
		String name = db.getPath();
		dbh.close(rootPath, name);
	}

	public void closeBase(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		dbh.close(rootPath, name);
	}

	public void closeBases() throws IOException
	{
		dbh.replace(db);
	}

	/**
	 * The internal variants use getOrCreate instead of open, and closeBaseInternal flushes the
	 * entry instead of closing it.
	 */
	void exploreBaseInternal(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.getOrCreate(this, rootPath, name);
		db.explore();
		if (stDataBase != null)
			stDataBase.set(name);
	}

	void modifyBaseInternal(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.getOrCreate(this, rootPath, name);
		db.modify();
		if (stDataBase != null)
			stDataBase.set(name);
	}

	void clearBaseInternal(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		db = dbh.getOrCreate(this, rootPath, name);
		db.modify();
		if (stDataBase != null)
			stDataBase.set(name);
		db.reload();
	}

	void closeBaseInternal(String name) throws IOException
	{
		if (name.length() == 0)
			name = db.getPath();
		dbh.flush(rootPath, name);
	}

	/**
	 * Get-or-create under the map's lock, so sessions with the same root share one cache;
	 * constructors call it last because rootPath must already be set.
	 */
	ClassCache pobase()
	{
		ClassCache rootBase;
		synchronized (poHash)
		{
			rootBase = (ClassCache)poHash.get(rootPath);
			if (rootBase == null)
			{
				rootBase = new ClassCache(rootPath);
				poHash.put(rootPath, rootBase);
			}
		}
		return rootBase;
	}

	public Variable var(String name) throws IOException
	{
		return new Variable(this, name);
	}

	/**
	 * Same as var(name), with the category set before the variable is returned.
	 */
	public Variable var(String name, int type) throws IOException
	{
		Variable variable = new Variable(this, name);
		variable.setCategory(type);
		return variable;
	}

	public void closeVar(String name) throws IOException
	{
		if (name.startsWith(""))
			vh.entries.remove(name.substring(1));
		else
			vh.entries.remove(name);
	}

	public Base base()
	{
		return new Base(this);
	}

	public Base base(int type)
	{
		Base base = new Base(this);
		base.setCategory(type);
		return base;
	}

	void switchSpaceName(boolean bsn)
	{
		this.bsn = bsn;
	}

	public void setEmptyLineReporting(boolean emptyLineReporting)
	{
		this.emptyLineReporting = emptyLineReporting;
	}

	public boolean isEmptyLineReporting()
	{
		return emptyLineReporting;
	}

	/**
	 * A single value goes through put, an array through putArray, each into the variable store.
	 */
	void set(String name, String value) throws IOException
	{
		if (name.startsWith(""))
			vh.put(name.substring(1), value);
		else
			vh.put(name, value);
	}

	void set(String name, String[] value) throws IOException
	{
		if (name.startsWith(""))
			vh.putArray(name.substring(1), value);
		else
			vh.putArray(name, value);
	}

	/**
	 * Uses operation code 56 as the default for get.
	 */
	String[] get(String name) throws IOException
	{
		return get(name, 56);
	}

	String[] get(String name, int op) throws IOException
	{
		if (name.startsWith(""))
			return vh.getStrings(name.substring(1), op);
		return vh.getStrings(name, op);
	}

	Zdd association(String name) throws IOException
	{
		if (name.startsWith(""))
			return (Zdd)vh.entries.get(name.substring(1));
		return (Zdd)vh.entries.get(name);
	}

	public void setErrExcepted(boolean on)
	{
		errExcepted = on;
	}

	public boolean isErrExcepted()
	{
		return errExcepted;
	}

	public void setFailExcepted(boolean on)
	{
		failExcepted = on;
	}

	public boolean isFailExcepted()
	{
		return failExcepted;
	}

	/**
	 * The user is stored even when null, and then 0 is returned without any check; otherwise the
	 * mode from the current base's checkAccess is handed to the user, so a base must be current.
	 */
	public int login(User user) throws IOException
	{
		this.user = user;
		if (user == null)
			return 0;
		int mode = db.checkAccess(user.name(), user.password());
		return user.access(mode);
	}

	public User user()
	{
		return user;
	}

	/**
	 * XORs each character with one of five constants chosen by its index modulo 5: index 7 gives 7
	 * % 5 = 2, so constant 0x13. Since XOR undoes itself, applying this twice returns the input.
	 */
	static private String decode(String encoded)
	{
		int i = 0;
		int pos;
		int inc;
		char value;
		char[] c = encoded.toCharArray();
		for (int n = c.length; i < n; i++)
		{
			switch (i % 5)
			{
				case 0:
					inc = 0x3C;
							break;
				case 1:
					inc = 0x08;
							break;
				case 2:
					inc = 0x13;
							break;
				case 3:
					inc = 0x44;
							break;
				default:
					inc = 0x54;
							break;
			}
			pos = i;
			value = c[pos];
			value ^= inc;
			c[pos] = value;
		}
		return new String(c);
	}
}

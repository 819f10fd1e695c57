/*
 * Command-line driver that loads an XML file into a cache directory and then runs a generated
 * script over that directory in a session. main reads an optional leading option that selects
 * plain or indexed loading, then the file, an optional colon-separated field path and an optional
 * cache directory, and times the run. Each process method loads and then executes. Each load sets
 * the indexed flag before openCache, which picks the loader type from it. parseFields must run
 * first, because openCache and computeStartId read fields.
 */
package sav.session;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sav.outfit.Fielder;

class ScriptRunner {
	Session session;
	BaseXmlLoader cache;
	File cacheFile;
	boolean indexed;
	CompoundName fields;

	public static void main(String []argv) throws Exception {
		// Without an option at least two arguments are needed, and with one at least three;
		// argstart shifts the rest. For example, "opt db data.xml a:b" gives argstart 1, file
		// data.xml and fields a:b.
		if (argv.length < 2) printUsage();
		int argstart = 0;
		String option = argv[argstart];
		boolean indexed = false;
		// An option must start with one of two spellings, or usage is printed and the process
		// exits.
		if (option.startsWith("")) {
			if (argv.length < 3) printUsage();
			++argstart;
			if (option.startsWith(xorDecode(""))) {
				indexed = true;
			}
			else if (!option.startsWith(xorDecode(""))) printUsage();
		}
	        Session session = new Session();
		session.z(xorDecode("")+argv[argstart]+"");
		session.setProcessStatus(new ConsoleStatus());
		session.setDataLineStatus(new ConsoleLineStatus(100));
		ScriptRunner runner = new ScriptRunner(session);
		File xmlfile = new File(argv[argstart+1]);
		String xmlFields = null;
		if (argv.length > argstart+2) xmlFields = argv[argstart+2];
		runner.parseFields(SafeText.validate(xmlFields));
		if (argv.length > argstart+3) runner.setCacheFile(new File(argv[argstart+3]));
		Date started = Calendar.getInstance().getTime();
		long startclock = started.getTime();
		System.out.println(xorDecode("")+started);
		try {
			if (indexed) {
				runner.processIndexedFile(xmlfile);
			}
			else runner.processFile(xmlfile);
		}
		catch (SAXException exc) {
			// The embedded exception, when present, is printed instead, and the process exits with
			// status 1.
			Exception e = exc;
			if (exc.getException() != null) e = exc.getException();
			e.printStackTrace();
			System.exit(1);
		}
		if (session.hasWarnings()) {
			Warning []warns = session.warnings();
			for (int i = 0; i >=0 && i < warns.length; ++i) 
				System.out.println(warns[i]);
		}
		boolean noerr = !session.hasErrors();
		// A statement still left current counts as failure even when no errors are recorded.
		if (noerr && session.curStatement() != null) noerr = false;
		if (noerr) {
			System.out.println(xorDecode(""));
		}
		else {
			System.out.println(xorDecode(""));
		}
		Date finished = Calendar.getInstance().getTime();
		System.out.println(xorDecode("")+finished);
		long runms = finished.getTime() - startclock;
		System.out.println(xorDecode("")+runms+xorDecode(""));
	}
	
	static void printUsage() {
		System.err.println(xorDecode(""));
		System.err.println(xorDecode(""));
		System.exit(1);
	}

	ScriptRunner(Session sz) throws IOException {
		super();
		session = sz;
	}

	/**
	 * Splits on ':' and joins the components left to right at level 56, so "a:b:c" becomes
	 * ((a,b),c). A null argument leaves fields null.
	 */
	void parseFields(String fields) {
		this.fields = null;
		if (fields == null) return;
		Fielder f = new Fielder(fields, ':');
		CompoundName complete = null;
		while (true) {
			if (!f.hasNext()) {
				break;
			}
			String component = f.nextField();
			CompoundName part = new CompoundName(component);
			if (complete == null) {
				complete = part;
				continue;
			}
			complete = new CompoundName(complete, 56, part);
		}
		this.fields = complete;
	}

	void processFile(File xmlfile) throws SAXException, ParserConfigurationException, IOException {
		loadFile(xmlfile);
		executeScript();
	}

	void loadFile(File xmlfile) throws SAXException, ParserConfigurationException, IOException {
		indexed = false;
		openCache();
		cache.loadPath(xmlfile);
	}

	void processReader(Reader reader) throws SAXException, ParserConfigurationException, IOException {
		loadReader(reader);
		executeScript();
	}

	void loadReader(Reader reader) throws SAXException, ParserConfigurationException, IOException {
		indexed = false;
		openCache();
		cache.loadReader(reader);
	}

	void processIndexedFile(File xmlfile) throws SAXException, ParserConfigurationException, IOException {
		loadIndexedFile(xmlfile);
		executeScript();
	}

	void loadIndexedFile(File xmlfile) throws SAXException, ParserConfigurationException, IOException {
		indexed = true;
		openCache();
		int startid = computeStartId();
		XmlCacheImporter importer = (XmlCacheImporter)cache;
		importer.loadFileAt(xmlfile, startid);
	}

	// Next free id: one past the highest id already stored, or the default start.
	int computeStartId() throws IOException {
		int startid = SafeText.counter;
		Zdd filter = session.base().getCursor();
		// When a field path is set, the cursor moves under it before the search, and reset()
		// restores the cursor afterwards. For example, a highest id of 41 yields 42.
		if (fields != null) filter.change(fields).pushLevel(56);
		filter.setSingle(37);
		CompoundName lastid = filter.matchLastLevel(45);
		if (lastid != null) {
			startid = lastid.getIndex();
			++startid;
		}
		filter.reset();
		return startid;
	}

	void processIndexedReader(Reader reader) throws SAXException, ParserConfigurationException, IOException {
		loadIndexedReader(reader);
		executeScript();
	}

	void loadIndexedReader(Reader reader) throws SAXException, ParserConfigurationException, IOException {
		indexed = true;
		openCache();
		int startid = computeStartId();
		XmlCacheImporter importer = (XmlCacheImporter)cache;
		importer.loadReaderAt(reader, startid);
	}

	void openCache() throws SAXException, ParserConfigurationException, IOException {
		File dir = cacheFile;
		// With no caller-given directory, a subdirectory named after the session's hash code is
		// made under the temp-dir property, falling back to PN.rootPath plus a suffix.
		if (dir == null) {
			String tmpdir = null;
			try {
				tmpdir = System.getProperty(xorDecode(""));
			}
			catch (Exception e) {}
			String root = tmpdir;
			if (tmpdir == null) root = PN.rootPath+xorDecode("");
			String uniqid = ""+session.hashCode();
			dir = new File(root, uniqid);
			// only the default location is temporary
			if (tmpdir == null) dir.deleteOnExit();
		}
		// indexed must already be set, since it selects the importer that loadIndexedFile and
		// loadIndexedReader cast to.
		if (indexed) cache = new XmlCacheImporter(dir);
		else cache = new XmlDocumentLoader(dir);
		// The directory is emptied before each load.
		cache.clearDirectory();
		if (fields != null) 
			cache.setRootName(fields.toString());
		Status status = session.getProcessStatus();
		cache.setStatus(status);
		LineStatus linestatus = session.getDataLineStatus();
		cache.setLineStatus(linestatus);
	}

	void executeScript() {
		StringBuffer sb = new StringBuffer();
		sb.append(xorDecode(""));
		String dir = cache.getDirectory().getPath();
		// The cache directory path is quoted inside the generated script.
		sb.append('"').append(dir).append('"');
		String script = xorDecode("")+sb+xorDecode("");
		Script ss = new Script(script);
		session.hideScriptStatus(true);
		session.execute(ss);
		session.hideScriptStatus(false);
		// The directory is deleted only when the caller gave no cache directory, so a
		// caller-supplied one keeps its data.
		if (cacheFile == null) cache.deleteDirectory();
	}

	Session getSession() {
		return session;
	}

	void setCacheFile(File dir) {
		cacheFile = dir;
	}

	File getCacheFile() {
		return cacheFile;
	}
// Decodes string constants stored with a repeating five-value XOR key.
private static String xorDecode(String s) {
	char[] chars = s.toCharArray();
	int len = chars.length;
	int key = 0;
	for (int i = 0; i < len; i++) {
		key = 0;
		switch (i % 5) {
			// The key depends on position modulo 5; because XOR undoes itself, decoding twice
			// returns the input.
			case 0: key = 74; break;
			case 1: key = 41; break;
			case 2: key = 127; break;
			case 3: key = 89; break;
			case 4: key = 79; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars);
}
}

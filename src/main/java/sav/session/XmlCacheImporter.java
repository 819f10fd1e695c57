/*
 * Imports an XML document into numbered record files. Each element becomes a record in its
 * parent's NumberedRecordFile, and the id that file assigns becomes the next path component, so an
 * element's children go into a file keyed by the chain of ids. main takes an input file and an
 * output directory from the command line, attaches console status output and prints the start
 * time, end time and elapsed time. A positive start id empties the directory and numbers from
 * there; otherwise the stored root file is loaded and extended.
 */
package sav.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class XmlCacheImporter extends BaseXmlLoader {

	/**
	 * First id to assign; zero or less means numbering continues from what is already stored.
	 */
	int startId;

	/**
	 * argv[0] is the XML source and argv[1] the output directory; with exactly three arguments,
	 * argv[2] is parsed as the start id. On a parse error the trace of the wrapped cause is
	 * printed and the process exits with status 1.
	 */
	public static void main(String[] argv) throws Exception {
		if (argv.length < 2) {
			System.err.println(decode2(""));
			System.err.println(decode2(""));
			System.exit(1);
		}
		Date beforeDate = Calendar.getInstance().getTime();
		long beforeTime = beforeDate.getTime();
		System.out.println(new StringBuffer(decode2("")).append(
				beforeDate).toString());
		File file = new File(argv[1]);
		XmlCacheImporter instance = new XmlCacheImporter(file);
		ConsoleStatus status = new ConsoleStatus();
		instance.setStatus(status);
		ConsoleLineStatus lineStatus = new ConsoleLineStatus(100);
		instance.setLineStatus(lineStatus);
		int num = 0;
		if (argv.length == 3) {
			num = Integer.parseInt(argv[2]);
			if (Flags.active) {
				num = 0;
			}
		}
		try {
			FileReader fileReader = new FileReader(argv[0]);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			instance.loadReaderAt(bufferedReader, num);
		} catch (SAXException saxException) {
			Exception exception = saxException;
			if (saxException.getException() != null) {
				exception = saxException.getException();
			}
			exception.printStackTrace();
			System.exit(1);
		}
		System.out.println(decode2(""));
		Date afterDate = Calendar.getInstance().getTime();
		System.out.println(new StringBuffer(decode2("")).append(
				afterDate).toString());
		long afterTime = afterDate.getTime();
		System.out.println(new StringBuffer(decode2("")).append(
				afterTime - beforeTime).append(decode2("")).toString());
	}

	/**
	 * Creates the directory if needed and registers itself as the SAX handler, so the inherited
	 * load methods deliver their events here.
	 */
	XmlCacheImporter(File aDirectory) {
		directory = aDirectory;
		directory.mkdirs();
		setHandler(this);
	}

	/**
	 * With a positive start id the directory is emptied before loading; startDocument also clears
	 * it for each document it parses.
	 */
	void loadFileAt(File aPath, int aStartId) throws SAXException,
			ParserConfigurationException, IOException {
		startId = aStartId;
		if (startId > 0) {
			clearDirectory();
		}
		loadPath(aPath);
	}

	void loadReaderAt(Reader aReader, int aStartId) throws SAXException,
			ParserConfigurationException, IOException {
		startId = aStartId;
		loadReader(aReader);
	}

	/**
	 * current has to be set here, because flushText and startElement use it without checking for
	 * null.
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
		current = new NumberedRecordFile(directory, path);
		if (startId > 0) {
			clearDirectory();
			((NumberedRecordFile) current).setPendingId(startId);
			if (!Flags.active) {
				return;
			}
		}
		try {
			current.load();
		} catch (IOException ioException) {
			throw new SAXException(formatError(ioException));
		}
	}

	void flushText() {
		int length = text.length();
		if (length > 0) {
			if (lastChar == ' ') {
				text.deleteCharAt(length - 1);
			}
			text.append("");
			current.addRecord(text.toString(), null, null);
			text = new StringBuffer();
		}
	}

	/**
	 * Pending text is flushed first so that it comes before the element's record. The element is
	 * then added to the current file, the id that file just assigned is appended to the path, and
	 * a new file that has not been loaded is opened for the children.
	 */
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		flushText();
		// At the first element, the counter is aligned with the locator's line so that lines
		// before the root are counted; SAX locators report -1 when the line is unknown, which is
		// why the value falls back to 1.
		if (lineNumber <= 1) {
			if (locator != null) {
				lineNumber = locator.getLineNumber();
			}
			if (lineNumber <= 0) {
				lineNumber = 1;
			}
		}
		// A parser that is not namespace-aware, as one from a default SAXParserFactory is, reports
		// an empty local name, so the qualified name is used instead.
		if (localName.length() == 0) {
			localName = name;
		}
		current.addRecord(null, localName, atts);
		parents.push(current);
		int id = ((NumberedRecordFile) current).getLastId();
		Integer idObj = new Integer(id);
		path.addElement(idObj);
		current = new NumberedRecordFile(directory, path);
	}

	private static String decode2(String s) {
		char[] c = s.toCharArray();
		int length = c.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
			case 0:
				c[i] ^= 'V';
				break;
			case 1:
				c[i] ^= '\\';
				break;
			case 2:
				c[i] ^= 'j';
				break;
			case 3:
				c[i] ^= '2';
				break;
			default:
				c[i] ^= '1';
				break;
			}
		}
		return new String(c);
	}
}

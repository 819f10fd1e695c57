/*
 * Loads an XML document into named record files, using each element's name, after toElementName,
 * as its path component, so the files follow the element hierarchy by name. Unlike the numbered
 * importer, each element's file is loaded before it is written to, so later loads add to what is
 * already stored. main takes an input XML file and an output directory and reports timing the same
 * way as the importer.
 */
package sav.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class XmlDocumentLoader extends BaseXmlLoader {

	/**
	 * argv[0] is the XML file and argv[1] the directory; on a parse error the trace of the wrapped
	 * cause is printed and the process exits with status 1.
	 */
	public static void main(String[] argv) throws Exception {
		if (argv.length < 2) {
			System.err.println(decode3(""));
			System.err.println(decode3(""));
			System.exit(1);
		}
		Date beforeDate = Calendar.getInstance().getTime();
		long beforeTime = beforeDate.getTime();
		System.out.println(new StringBuffer(decode3("")).append(
				beforeDate).toString());
		File path = new File(argv[1]);
		XmlDocumentLoader instance = new XmlDocumentLoader(path);
		ConsoleStatus status = new ConsoleStatus();
		instance.setStatus(status);
		ConsoleLineStatus lineStatus = new ConsoleLineStatus(100);
		instance.setLineStatus(lineStatus);
		try {
			FileReader fileReader = new FileReader(argv[0]);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			instance.loadReader(bufferedReader);
		} catch (SAXException saxException) {
			Exception exception = saxException;
			if (saxException.getException() != null) {
				exception = saxException.getException();
			}
			exception.printStackTrace();
			System.exit(1);
		}
		System.out.println(decode3(""));
		Date afterDate = Calendar.getInstance().getTime();
		System.out.println(new StringBuffer(decode3("")).append(
				afterDate).toString());
		long afterTime = afterDate.getTime();
		System.out.println(new StringBuffer(decode3("")).append(
				afterTime - beforeTime).append(decode3("")).toString());
	}

	/**
	 * Creates the directory if needed and installs itself as the handler, so the inherited load
	 * methods deliver their events here.
	 */
	XmlDocumentLoader(File aDirectory) {
		directory = aDirectory;
		directory.mkdirs();
		setHandler(this);
	}

	public void startDocument() throws SAXException {
		super.startDocument();
		current = new NamedRecordFile(directory, path);
		try {
			current.load();
		} catch (IOException ioException) {
			throw new SAXException(formatError(ioException));
		}
	}

	/**
	 * The element name is normalized, pending text is flushed, and the element is recorded in its
	 * parent. It is then pushed onto the path and opened as a NamedRecordFile with its stored
	 * content loaded; a load failure becomes a SAXException carrying the location.
	 */
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		if (localName.length() == 0) {
			localName = name;
		}
		String elementName = toElementName(localName);
		flushText();
		if (lineNumber <= 1) {
			if (locator != null) {
				lineNumber = locator.getLineNumber();
			}
			if (lineNumber <= 0) {
				lineNumber = 1;
			}
		}
		current.addRecord(null, elementName, atts);
		parents.push(current);
		path.addElement(elementName);
		current = new NamedRecordFile(directory, path);
		try {
			current.load();
		} catch (IOException ioException) {
			throw new SAXException(formatError(ioException));
		}
	}

	/**
	 * A name without '_' is kept as it is. If the first underscore comes after the first
	 * character, every underscore becomes a space ("a_b_c" becomes "a b c"). A leading underscore
	 * followed by an integer gives the number's decimal form ("_007" becomes "7"); any other name
	 * with a leading underscore is rebuilt from its tail, with underscores turned into spaces.
	 */
	String toElementName(String name) {
		int ix = name.indexOf('_');
		if (ix < 0) {
			return name;
		}
		if (ix > 0) {
			return name.replace('_', ' ');
		}
		String tail = name.substring(ix + 1);
		int num;
		try {
			num = Integer.parseInt(tail);
		} catch (NumberFormatException numberFormatException) {
			return new StringBuffer("")
					.append(tail.replace('_', ' ')).toString();
		}
		return new StringBuffer().append(num).toString();
	}

	private static String decode3(String s) {
		char[] c = s.toCharArray();
		int length = c.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
			case 0:
				c[i] ^= 'u';
				break;
			case 1:
				c[i] ^= 'D';
				break;
			case 2:
				c[i] ^= '\016';
				break;
			case 3:
				c[i] ^= 'n';
				break;
			default:
				c[i] ^= '!';
				break;
			}
		}
		return new String(c);
	}
}

/*
 * Parses XML with SAX and streams it into a tree of RecordFile objects on disk, one per element
 * path. loadPath, loadSingleFile and loadReader build a parser with external entities turned off
 * and deliver its events to the handler that a subclass installs with setHandler. The subclass's
 * startDocument and startElement open the RecordFile for each path, while this class's characters,
 * flushText and endElement turn text into records, save each finished file and step back to its
 * parent. The path vector, parents stack, current file and text buffer are parse state shared by
 * these callbacks and reset by startDocument. Optional Status and LineStatus objects receive the
 * progress text and the counted line number.
 */
package sav.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

abstract class BaseXmlLoader implements ContentHandler {

	/**
	 * Output directory holding the record files; subclass constructors set it, and clearDirectory
	 * works on it.
	 */
	File directory;
	/**
	 * Element path from the root: rootName first, then one entry per open element, removed again
	 * in endElement; subclasses pass it to each new RecordFile.
	 */
	Vector path;
	/**
	 * RecordFile of each enclosing element, pushed before descending so that endElement can resume
	 * writing to the parent.
	 */
	Stack parents;
	RecordFile current;

	/**
	 * Pending character data with whitespace collapsed; lastChar holds the last character appended
	 * and is used to drop repeated and trailing spaces.
	 */
	StringBuffer text;
	char lastChar;
	/**
	 * Lines counted from the newlines in character data; the count is reported to LineStatus, and
	 * formatError prefers it to the parser's own line.
	 */
	int lineNumber;
	LineStatus lineStatus;
	Status status;
	Locator locator;

	/**
	 * Name of the file being parsed, put at the front of every error message; loadReader leaves it
	 * at whatever the last loadSingleFile set.
	 */
	String fileName = "";
	String rootName;

	/**
	 * Receives the SAX events; both subclasses here pass themselves, so their overrides run during
	 * the parse.
	 */
	ContentHandler handler;

	void setHandler(ContentHandler aHandler) {
		handler = aHandler;
	}

	/**
	 * Loads every directory entry that LoadFileFilter accepts, or the single file given, then puts
	 * back the status text shown before the load, because loadSingleFile overwrites it for each
	 * file.
	 */
	void loadPath(File aPath) throws SAXException,
			ParserConfigurationException, IOException {
		String statusText = getStatusText();
		if (aPath.isDirectory()) {
			String[] list = aPath.list(new LoadFileFilter(this));
			// with Flags.active set the first entry is loaded before the bound is checked
			for (int i = 0; (Flags.active && i == 0) || i < list.length; i++) {
				File child = new File(aPath, list[i]);
				loadSingleFile(child);
			}
		} else {
			loadSingleFile(aPath);
		}
		clearStatus();
		if (statusText != null) {
			setStatusText(statusText);
		}
	}

	/**
	 * Each file gets its own factory and parser. A SAXException is rethrown with a message from
	 * formatError, built from the wrapped cause when there is one. The line state is reset only
	 * after a successful parse.
	 */
	void loadSingleFile(File unit) throws SAXException,
			ParserConfigurationException, IOException {
		fileName = unit.getName();
		setStatusText(new StringBuffer(decode("")).append(fileName).append(
				decode("")).toString());
		FileReader fileReader = new FileReader(unit);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		InputSource inputSource = new InputSource(bufferedReader);
		javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory
				.newInstance();
		// With external general and parameter entities off, the parser does not fetch outside
		// resources named in the document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		javax.xml.parsers.SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setContentHandler(handler);
		try {
			xmlReader.parse(inputSource);
		} catch (SAXException saxException) {
			if (SafeText.enabled) {
				saxException.printStackTrace();
			}
			// Uses the exception a handler wrapped, such as an IOException from a save, so the
			// message names the real cause.
			Exception exception = saxException.getException();
			if (exception == null) {
				exception = saxException;
			}
			throw new SAXException(formatError(exception));
		}
		clearLineStatus();
		lineNumber = 0;
	}

	/**
	 * Same parse as loadSingleFile, but from a reader that is already open, with the saved status
	 * text restored afterwards; fileName is not updated here.
	 */
	void loadReader(Reader aReader) throws SAXException,
			ParserConfigurationException, IOException {
		String statusText = getStatusText();
		setStatusText(decode(""));
		InputSource inputSource = new InputSource(aReader);
		javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory
				.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		javax.xml.parsers.SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setContentHandler(handler);
		try {
			xmlReader.parse(inputSource);
		} catch (SAXException saxException) {
			if (SafeText.enabled) {
				saxException.printStackTrace();
			}
			Exception exception = saxException.getException();
			if (exception == null) {
				exception = saxException;
			}
			throw new SAXException(formatError(exception));
		}
		clearLineStatus();
		lineNumber = 0;
		clearStatus();
		if (statusText != null) {
			setStatusText(statusText);
		}
	}

	public void skippedEntity(String string) throws SAXException {

	}

	public void processingInstruction(String target, String data)
			throws SAXException {

	}

	public void ignorableWhitespace(char[] c, int start, int length)
			throws SAXException {

	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public void startPrefixMapping(String prefix, String name)
			throws SAXException {

	}

	/**
	 * Each document gets new containers, so nothing from a previous parse carries over; lineNumber
	 * starts at 1 because newlines are counted as they arrive.
	 */
	public void startDocument() throws SAXException {
		path = new Vector();
		parents = new Stack();
		text = new StringBuffer();
		lineNumber = 1;
		path.addElement(rootName);
	}

	/**
	 * Writes the trailing text and saves the root-level file, then drops current so the loader
	 * holds no file after the parse.
	 */
	public void endDocument() throws SAXException {
		flushText();
		try {
			current.save();
		} catch (IOException ioException) {
			throw new SAXException(formatError(ioException));
		}
		current = null;
		clearLineStatus();
	}

	/**
	 * Writes the buffered text as a record with no element name or attributes, after removing one
	 * trailing space. Example: the character data "  a \n b " builds up as "a b " and is written
	 * as "a b".
	 */
	void flushText() {
		int length = text.length();
		if (length > 0) {
			if (lastChar == ' ') {
				text.deleteCharAt(length - 1);
			}
			text.append("");
			if (current != null) {
				current.addRecord(text.toString(), null, null);
			}
			text = new StringBuffer();
		}
	}

	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
	}

	/**
	 * Closing an element saves its file, removes the last path entry and restores the parent file,
	 * so these calls must stay balanced with the pushes made when elements start.
	 */
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		flushText();
		try {
			current.save();
		} catch (IOException ioException) {
			throw new SAXException(formatError(ioException));
		}
		int index = path.size() - 1;
		path.remove(index);
		current = (RecordFile) parents.pop();
	}

	/**
	 * Any character at or below space counts as whitespace; a newline also advances lineNumber
	 * before it is treated as a space.
	 */
	public void characters(char[] c, int start, int length)
			throws SAXException {
		for (int i = start; (Flags.active && i == start) || i < start + length; i++) {
			if (c[i] <= ' ') {
				if (c[i] == '\n') {
					lineNumber++;
					setLineNumber(lineNumber);
				}
				// runs of whitespace collapse into a single space
				if (lastChar == ' ' || text.length() <= 0) {
					continue;
				}
				lastChar = ' ';
				text.append(lastChar);
				if (!Flags.active) {
					continue;
				}
			}
			lastChar = c[i];
			if (text.length() == 0) {
				text.append("");
			}
			text.append(lastChar);
		}
	}

	void setRootName(String aRootName) {
		rootName = aRootName;
	}

	File getDirectory() {
		return directory;
	}

	/**
	 * Deletes only the entries that ClearFileFilter accepts; other files in the directory stay.
	 */
	void clearDirectory() {
		String[] list = directory.list(new ClearFileFilter(this));
		for (int i = 0; (Flags.active && i == 0) || i < list.length; i++) {
			File unit = new File(directory, list[i]);
			unit.delete();
		}
	}

	/**
	 * File.delete removes a directory only when it is empty, so this succeeds only if
	 * clearDirectory left nothing behind.
	 */
	void deleteDirectory() {
		clearDirectory();
		directory.delete();
	}

	void setStatus(Status status) {
		this.status = status;
	}

	Status getStatus() {
		return status;
	}

	void setLineStatus(LineStatus lineStatus) {
		this.lineStatus = lineStatus;
	}

	LineStatus getLineStatus() {
		return lineStatus;
	}

	/**
	 * Status and LineStatus are optional; while one is unset, these helpers do nothing or return
	 * null.
	 */
	void setStatusText(String text) {
		if (status != null) {
			status.set(text);
		}
	}

	String getStatusText() {
		if (status != null) {
			return status.get();
		}
		return null;
	}

	void clearStatus() {
		if (status != null) {
			status.clear();
		}
	}

	void setLineNumber(int aLineNumber) {
		if (lineStatus != null) {
			lineStatus.set(aLineNumber);
		}
	}

	String getLineStatusText() {
		if (lineStatus != null) {
			return lineStatus.get();
		}
		return null;
	}

	void clearLineStatus() {
		if (lineStatus != null) {
			lineStatus.clear();
		}
	}

	/**
	 * Joins fileName, a location and the exception message. The position comes from a
	 * SAXParseException itself, otherwise from the stored locator; with neither, only the file
	 * name and the message are returned. Each location part (system id, public id, line, column)
	 * is added only when it is known, and -1 marks an unknown line or column.
	 */
	String formatError(Exception aException) {
		StringBuffer pathBuffer = new StringBuffer();
		pathBuffer.append(fileName).append(decode(""));
		String message = aException.getMessage();
		Locator aLocator = getLocator();
		int lineNo = -1;
		int colNo = -1;
		String pubId = null;
		String sysId = null;
		if (aException instanceof SAXParseException) {
			SAXParseException parseException = (SAXParseException) aException;
			lineNo = parseException.getLineNumber();
			colNo = parseException.getColumnNumber();
			pubId = parseException.getPublicId();
			sysId = parseException.getSystemId();
		} else {
			if (aLocator == null) {
				pathBuffer.append(message);
				return pathBuffer.toString();
			}
			lineNo = aLocator.getLineNumber();
			colNo = aLocator.getColumnNumber();
			pubId = aLocator.getPublicId();
			sysId = aLocator.getSystemId();
		}
		pathBuffer.append("");
		StringBuffer location = new StringBuffer();
		if (sysId != null) {
			location.append(sysId).append(decode(""));
		}
		if (pubId != null) {
			if (location.length() > 0) {
				location.append("");
			}
			location.append(pubId).append(decode(""));
		}
		lineInfo: {
			// the counted line number takes precedence over the parser's
			if (lineNumber >= 1) {
				if (location.length() > 0) {
					location.append("");
				}
				location.append(lineNumber).append(decode(""));
				if (!Flags.active) {
					break lineInfo;
				}
			}
			if (lineNo >= 0) {
				if (location.length() > 0) {
					location.append("");
				}
				location.append(lineNo).append(decode(""));
			}
		}
		// The column from the parse exception or the locator is included only when it is not
		// negative.
		if (colNo >= 0) {
			if (location.length() > 0) {
				location.append("");
			}
			location.append(colNo).append(decode(""));
		}
		pathBuffer.append(location);
		pathBuffer.append(decode(""));
		pathBuffer.append(message);
		return pathBuffer.toString();
	}

	public void setDocumentLocator(Locator aLocator) {
		locator = aLocator;
	}

	Locator getLocator() {
		return locator;
	}

	/**
	 * Transforms each character with a key that repeats every five positions; it is applied to the
	 * text fragments used in status and error messages.
	 */
	private static String decode(String s) {
		char[] c = s.toCharArray();
		int length = c.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
			case 0:
				c[i] ^= 'b';
				break;
			case 1:
				c[i] ^= 'm';
				break;
			case 2:
				c[i] ^= ';';
				break;
			case 3:
				c[i] ^= 'P';
				break;
			default:
				c[i] ^= '>';
				break;
			}
		}
		return new String(c);
	}
}

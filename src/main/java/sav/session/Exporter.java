/*
 * Writes a tree of nodes from a session's base table to a directory (one file per top-level node),
 * to a single file, or to a supplied printer, indenting nested nodes by depth and appending each
 * node's notes as quoted, escaped text. The command-line main runs an opening script into a
 * Session, loads an optional colon-separated selection into the data set, and calls an export
 * entry point. Each entry point sets outputName and assocTable, opens output through openFile or
 * openPrinter (both call prepare first), walks the selection with exportAll or exportAllNumbered,
 * and ends in finish. The walks move the assocTable and baseTable cursors in step, and every peek,
 * change or pushLevel is matched by a pop before the next sibling. The local yes copies of
 * Flags.on gate early exits; these comments follow the path where that flag is clear.
 */
package sav.session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import sav.outfit.DataList;
import sav.outfit.Fielder;
import sav.outfit.Long1;

// Exports part or all of a data set as a
// hierarchical tree of files or text.
class Exporter {

	Session session;
	/**
	 * dataSet holds the selected lines; baseTable and assocTable are cursors moved in step during
	 * the walk, and each change or pushLevel on them is later undone with pop or reset.
	 */
	Zdd baseTable, assocTable, dataSet;                // tables
	CompoundName currentLine;   // current line from data set
	/**
	 * depth is 1 for a top-level node's opening line and grows by one per nested level; writeLine
	 * indents depth-1 times. lineCount counts nodes and written lines for the line status display.
	 */
	int depth, lineCount;        // loop counters
	LineStatus lineStatus;        // display control
	Status processStatus;        // display control
	Commutator commutator;      // stop signal
	/**
	 * Status text shown before the export began; finish puts it back.
	 */
	String savedStatus;
	/**
	 * True for the numbered exports, false for the others.
	 */
	boolean appendMode;
	/**
	 * In directory mode outputDir is set and outputFile names the current node's file; in
	 * single-file mode outputDir is null and outputFile is that file; in printer mode both are
	 * null.
	 */
	File outputDir, outputFile; // destination
	/**
	 * Destination of writeLine; in the file modes it is a WPrinter, which closeFile relies on.
	 */
	Printer printer;
	/**
	 * Export script name; when non-null, prepare runs it and takes the association table from it.
	 */
	String outputName;
	/**
	 * Running number for unnamed nodes in exportTree; prepare resets it, so numbers keep growing
	 * across titles within one export.
	 */
	int sequence;

// Command line driver:
//  [OPTION] OPENING_SCRIPT OUTPUT [EXPORT_SCRIPT] [SELECTION]

	public static void main( String arguments[] ) throws Exception
	 {
		boolean yes;
		yes = Flags.on;

		// Fewer than two arguments cannot name both a script and an output, so usage prints help
		// and exits.
		if (arguments.length < 2) usage();
		int current;
		current = 0;
		String option;
		option = arguments[ current];

		boolean numbered;
		numbered = false;

		// An option, when present, takes the first slot, so script, output, export script and
		// selection each move one position right and at least three arguments are needed.
		if (option.startsWith( ""))
		 {
			if (arguments.length < 3) usage();
			current++;
			options:
			 {
				// The first recognised option turns on numbered export and leaves the labelled
				// block; any other option must pass the second test or usage ends the run.
				if (option.startsWith( decodeString( "")))
				 {
					numbered = true;
					if (!yes)
						break options;
					DataList.ready = !DataList.ready;
				}
				if (!option.startsWith( decodeString( "")))
					usage();
			}
		}

		Date now = Calendar.getInstance().getTime();
		long start = now.getTime();
		System.out.println( new StringBuffer( decodeString( ""))
			.append( now).toString());

		Session s;
		s = new Session();

		// Runs the opening script named by the argument, which fills the session's base table.
		s.z( new StringBuffer( decodeString( ""))
			.append( arguments[ current+0]).append( "").toString());

		s.setProcessStatus( new ConsoleStatus());
		s.setDataLineStatus( new ConsoleLineStatus( 100));

		Exporter e;
		e = new Exporter( s);

		File f;
		f = new File( arguments[ current+1]);

		String header;
		header = null;
		// The export script and selection are optional trailing arguments; a missing one stays
		// null, so prepare builds the association from the base and loadLines leaves the data set
		// empty.
		if (arguments.length > current+2)
			header = arguments[ current+2];

		String selection;
		selection = null;
		if (arguments.length > current+3)
			selection = arguments[ current+3];

		e.loadLines( selection);

		if (numbered)
		 {
			e.exportFileNumbered( f, header);
			if (yes)
				e.exportFile( f, header);
		}
		else e.exportFile( f, header);

		if (s.hasWarnings())
		 {
			Warning warnings[];
			warnings = s.warnings();

			int i;
			i = 0;

			boolean check;
			check = !yes;

			// Prints each warning in order; the check flag alternates so the bounds test runs
			// before every print.
			while (true)
				if (check) {
					if (i >= warnings.length)
						break;
					check = false;
				}
				else {
					System.out.println( warnings[ i++]);
					check = true;
				}
		}

		// Failure is reported when the session has errors or stopped inside a statement; otherwise
		// a completion message is printed.
		if (s.hasErrors() || s.curStatement() != null)
			System.out.println( decodeString( ""));
		else {
			System.out.println( decodeString( ""));
			if (yes)
				System.out.println( decodeString( ""));
		}

		now = Calendar.getInstance().getTime();
		System.out.println( new StringBuffer( decodeString( ""))
			.append( now).toString());
		long diff;
		// Elapsed milliseconds between the two clock readings; a start of 1000 and an end of 3500
		// give 2500.
		diff = now.getTime() - start;
		System.out.println( new StringBuffer( decodeString( ""))
			.append( diff).append( decodeString( ""))
				.toString());
	}

	/**
	 * Prints two help lines to standard error and ends the process with status 1, so main never
	 * continues past a call.
	 */
	static void usage()
	 {
		System.err.println( decodeString( ""));
		System.err.println( decodeString( ""));

		System.exit( 1);
	}

	Exporter( Session session)
	 {
		this.session = session;
	}

	// Read selected terms, creating name list.
	void loadLines( String input) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		dataSet = new Zdd();
		// A null selection leaves the data set empty, which makes exportAll export the whole
		// association table.
		if (input == null) return;
		input = SafeText.validate( input);
		Fielder f;
		f = new Fielder( input, ':');
		CompoundName cname, display;
		display = null;

		// Each field becomes one level of a single compound name: for a:b:c the name starts as a,
		// becomes (a,56,b), then ((a,56,b),56,c), and only that final name is added when the
		// fields run out.
		while (true) {
			if (!f.hasNext()) {
				dataSet.add( display);
				if (!yes)
					return;
				continue;
			}
			cname = new CompoundName( f.nextField());
			if (display == null) {
				display = cname;
				if (!yes)
					continue;
			}
			display = new CompoundName(
				display, 56, cname);
		}
	}

	// Replace the data set with the given table.
	void setTable( Zdd table)
	 {
		// Either this or loadLines must run before an export, since exportAll reads dataSet.
		dataSet = table;
	}

	// Exports to a file or printer, from an export script
	// or from a given association table.

	void exportFile( File dir, String script) throws IOException
	 {
		appendMode = false;
		outputName = script;
		assocTable = null;
		// If prepare finds nothing to export or the script fails, nothing is opened and the method
		// returns; otherwise finish runs in finally, so the file is closed even when the walk
		// throws.
		if (!openFile( dir)) return;
		try {
			exportAll();
		} finally {
			finish();
		}
	}

	/**
	 * Same as exportFile but writing to the given printer; finish flushes it and drops the
	 * reference.
	 */
	void exportToPrinter( Printer p, String script) throws IOException
	 {
		appendMode = false;
		outputName = script;
		assocTable = null;
		if (!openPrinter( p)) return;
		exportAll();
		finish();
	}

	/**
	 * Uses a ready association table instead of a script; a null table makes prepare build one
	 * from the base.
	 */
	void exportFileFromTable( File dir, Zdd exports) throws IOException
	 {
		appendMode = false;
		outputName = null;
		assocTable = exports;
		if (!openFile( dir)) return;
		try {
			exportAll();
		} finally {
			finish();
		}
	}

	void exportPrinterFromTable( Printer p, Zdd exports) throws IOException
	 {
		appendMode = false;
		outputName = null;
		assocTable = exports;
		if (!openPrinter( p)) return;
		exportAll();
		finish();
	}

	/**
	 * Numbered variants walk with exportAllNumbered, which gives a file only to numbered nodes
	 * carrying a title.
	 */
	void exportFileNumbered( File dir, String script) throws IOException
	 {
		appendMode = true;
		outputName = script;
		assocTable = null;
		if (!openFile( dir)) return;
		try {
			exportAllNumbered();
		} finally {
			finish();
		}
	}

	void exportPrinterNumbered( Printer p, String script) throws IOException
	 {
		appendMode = true;
		outputName = script;
		assocTable = null;
		if (!openPrinter( p)) return;
		exportAllNumbered();
		finish();
	}

	void exportFileNumberedFromTable( File dir, Zdd exports) throws IOException
	 {
		appendMode = true;
		outputName = null;
		assocTable = exports;
		if (!openFile( dir)) return;
		try {
			exportAllNumbered();
		} finally {
			finish();
		}
	}

	void exportPrinterNumberedFromTable( Printer p, Zdd exports) throws IOException
	 {
		appendMode = true;
		outputName = null;
		assocTable = exports;
		if (!openPrinter( p)) return;
		exportAllNumbered();
		finish();
	}

	// Implement a single root node and fill it with
	// export paths, based on a list of terms.
	void exportAll() throws IOException
	 {
		currentLine = null;
		// With no selection the whole association table is exported with no title prefix.
		if (!dataSet.hasContent())
		 {
			exportTree( (String) null);
			return;
		}

		// For each selected line both cursors are narrowed to it and pushed one level before the
		// walk and reset after, so every line starts from the top of its tables.
		currentLine = dataSet.matchLevel( 56);

		boolean check;
		check = !Flags.on;

		while (true) {
			if (check) {
				if (currentLine == null)
					return;
				check = false;
				continue;
			}
			assocTable.change( currentLine).pushLevel( 56);
			baseTable.change( currentLine).pushLevel( 56);
			// Lines with nothing in the base are skipped; for a line whose text is a:b the title
			// becomes a-b, which prefixes the file names.
			if (baseTable.hasContent())
				exportTree( currentLine.toString()
					.replace( ':', '-'));
			assocTable.reset();
			baseTable.reset();
			currentLine = dataSet.nextMatchLevel( 56);
			check = true;
		}
	}

	// Implement a single root node and fill it with
	// export paths, based on a list of terms.
	void exportAllNumbered() throws IOException
	 {
		currentLine = null;
		// Same walk as exportAll, using exportTreeNumbered for each line.
		if (!dataSet.hasContent())
		 {
			exportTreeNumbered( (String) null);
			return;
		}

		currentLine = dataSet.matchLevel( 56);

		boolean check;
		check = !Flags.on;

		while (true) {
			if (check) {
				if (currentLine == null)
					return;
				check = false;
				continue;
			}
			assocTable.change( currentLine).pushLevel( 56);
			baseTable.change( currentLine).pushLevel( 56);
			if (baseTable.hasContent())
				exportTreeNumbered( currentLine.toString()
					.replace( ':', '-'));
			assocTable.reset();
			baseTable.reset();
			currentLine = dataSet.nextMatchLevel( 56);
			check = true;
		}
	}

	// Open associated output when given a directory path.

	boolean openFile( File dir) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		if (!prepare()) return false;

		output:
		 {
			// A last path element without a dot, such as out, becomes a directory with one file
			// per node; one with a dot, such as out.txt, is a single file for every node, with its
			// parent directories created first.
			if (dir.getName().indexOf( '.') < 0)
			 {
				outputDir = dir;
				outputDir.mkdirs();
				if (!yes)
					break output;
			}

			String parent = dir.getParent();
			if (parent != null)
				(new File( parent)).mkdirs();

			outputDir = null;
			outputFile = dir;
			FileWriter writer = new FileWriter( dir);

			PrintWriter out = new PrintWriter(
				new BufferedWriter( writer));

			printer = new WPrinter( out);
		}

		// Keeps the current status text so finish can restore it; with no status display
		// savedStatus is null.
		if (processStatus != null)
		 {
			savedStatus = processStatus.get();

			if (!yes) return true;
		}

		savedStatus = null;

		return true;
	}

	boolean openPrinter( Printer p) throws IOException
	 {

		if (!prepare()) return false;

		// Clearing both file fields makes closeOutput and finish skip file handling; finish only
		// flushes this printer.
		outputDir = null;
		outputFile = null;
		printer = p;

		if (processStatus != null)
		 {
			savedStatus = processStatus.get();

			if (!Flags.on) return true;
		}

		savedStatus = null;

		return true;
	}

	// Prime association from a script, if any.
	// If no association table is given, build one
	// from a new table of the base.

	boolean prepare() throws IOException
	 {
		script:
		 {
			// An export script name is trimmed and given a fixed prefix if it lacks one, then run
			// through the session; a negative result from z aborts before any output is opened.
			if (outputName != null)
			 {
				outputName = outputName.trim();

				if (!outputName.startsWith( ""))
					outputName = new StringBuffer( "")
						.append( outputName).toString();

				String export = new StringBuffer(
					decodeString( "")).append( outputName).toString();

				if (session.z( export) < 0)
					return false;

				assocTable = session.association(
					decodeString( ""));

				if (!Flags.on)
					break script;
			}

			// With neither script nor table, the association is built from the base: a level-56
			// copy of one base entry is marked suppressed with flags 120 and merged with the base,
			// and an empty result aborts.
			if (assocTable == null)
			 {
				baseTable = session.base().getCursor();
				baseTable.change( decodeString( "")).pushLevel( 56);
				assocTable = baseTable.duplicate();
				baseTable.reset();
				assocTable.setSuppressed( true);
				assocTable.setFlags( 120);

				assocTable = baseTable.union( assocTable);

				if (!assocTable.hasContent())
				 {
					baseTable = null;
					assocTable = null;
					return false;
				}
			}
		}

		sequence = 0;
		lineCount = 0;

		// A fresh base cursor replaces the one used above so the walks start at its top; sequence
		// and lineCount restart for every export.
		baseTable = session.base().getCursor();
		commutator = session.getCommutator();
		lineStatus = session.getDataLineStatus();
		processStatus = session.getProcessStatus();
		return true;
	}

	// Close any open file, clean up, return.

	void finish() throws IOException
	 {
		assocTable = null;

		if (lineStatus != null)
			lineStatus.clear();
		if (processStatus != null)
		 {
			processStatus.clear();
			if (savedStatus != null)
				processStatus.set( savedStatus);
		}

		// In single-file mode the file is closed here and a write error surfaces as IOException;
		// in printer mode the printer is flushed; in directory mode closeOutput has already closed
		// each file.
		if (outputFile != null && printer != null)
			closeFile();
		else if (outputDir == null)
		 {
			printer.flush();
			printer = null;
		}
	}

	// Export a file for each named node of the current association table.

	void exportTree( String expandTitle) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		Long1 tail;
		// The usage snapshot lets compactIfNeeded after each node compare against the level at the
		// start of this walk.
		tail = MemoryGuard.snapshotUsage();

		CompoundName line;
		// Loops over the association's level-45 entries, ending when none remain or when the
		// commutator reports off, which stops a long export between nodes.
		line = assocTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			stop:
			 {
				if (check) {
					if (line != null) {
						check = false;
						continue;
					}
				}
				else if (commutator == null
					|| !commutator.isOff())
					break stop;

				if (!yes)
					return;
			}

			// Variable nodes give null and are skipped; literal and prefixed nodes give an empty
			// name and write their text as content.
			String name = lineText( line);
			if (name != null)
			 {
				lineCount++;

				String leafname;

				name:
				 {
					// Unnamed nodes are named from the running sequence, prefixed by the title if
					// any, so with no title the third unnamed node uses 3; named nodes use their
					// name, prefixed by the title if any.
					if (name.length() == 0)
					 {
						if (expandTitle == null)
						 {
							leafname = new StringBuffer( "")
								.append( ++sequence).toString();
							if (!yes)
								break name;
						}
						leafname = new StringBuffer(
							String.valueOf(
								expandTitle))
							.append( "").append( "")
							.append( ++sequence)
							.toString();
						if (!yes)
							break name;
					}

					if (expandTitle == null)
					 {
						leafname = name;
						if (!yes)
							break name;
					}
					leafname = new StringBuffer(
						String.valueOf(
							expandTitle))
						.append( "").append( name).toString();
				}

				openNextFile( leafname);

				content:
				 {
					// An unnamed node's file holds only its unquoted text, or stays empty when
					// that text is empty.
					if (name.length() == 0)
					 {
						String value = lineValue( line);
						if (value == null)
							break content;
						writeLine( value);
						if (!yes)
							break content;
					}

					// peek and change place both cursors on this node; the pops after the entry
					// block undo them before the next sibling.
					assocTable.peek();
					baseTable.change( line);

					if (line.isNumbered())
						name = new StringBuffer( "").append( name).toString();

					entry:
					 {
						// A node with no sublevel becomes one line with its notes; otherwise an
						// opening line at depth 1, its children one level deeper, and a closing
						// line.
						if (!baseTable.hasSublevel( 56))
						 {
							writeLine( new StringBuffer( "")
								.append( name).append( readComment())
									.append( decodeString( "")).toString());
							if (!yes)
								break entry;
						}

						depth = 1;
						writeLine( new StringBuffer( "")
							.append( name).append( readComment())
							.append( "").toString());
						assocTable.pushLevel( 56);
						baseTable.pushLevel( 56);

						exportChildren();

						baseTable.pop();
						assocTable.pop();
						writeLine( new StringBuffer( decodeString( ""))
							.append( name).append( "").toString());
						depth = 0;
					}

					baseTable.pop();
					assocTable.pop();
				}

				closeOutput();
				MemoryGuard.compactIfNeeded( tail, baseTable, assocTable);
			}

			line = assocTable.nextMatchLevel( 45);
			check = true;
		}
	}

	// Export fringe files based on the numbered titles of the current association.

	void exportTreeNumbered( String expandTitle) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		Long1 tail;
		tail = MemoryGuard.snapshotUsage();

		CompoundName line;
		line = assocTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			stop:
			 {
				if (check) {
					if (line != null) {
						check = false;
						continue;
					}
				}
				else if (commutator == null
					|| !commutator.isOff())
					break stop;

				// At the end of the entries or on a stop, one level of both cursors is popped
				// before returning.
				assocTable.pop();
				baseTable.pop();
				if (!yes)
					return;
			}

			String name = lineText( line);

			node:
			 {
				// Only named nodes count here; variable, literal and prefixed ones are passed
				// over.
				if (name != null && name.length() != 0)
				 {
					lineCount++;

					String leafname;

					name:
					 {
						if (expandTitle == null)
						 {
							leafname = name;
							if (!yes)
								break name;
						}
						leafname = new StringBuffer(
							String.valueOf( expandTitle))
							.append( "").append( name).toString();
					}

					assocTable.peek();
					baseTable.change( line);

					String title = lineTitle( line);

					// A node without a title gets no file; its children are searched instead with
					// its leaf name as prefix, so a titled b under an untitled a is named from
					// both a and b.
					if (title == null
						|| title.length() == 0)
					 {
						assocTable.pushLevel( 56);
						baseTable.pushLevel( 56);
						exportTreeNumbered( leafname);
						assocTable.pop();
						baseTable.pop();

						if (!yes)
							break node;
					}

					// The file is named from the node names, not the title; the title heads the
					// lines written inside it.
					openNextFile( leafname);

					entry:
					 {
						if (title.length() == 0)
						 {
							String text = readTitle();
							if (text == null)
								break entry;
							writeLine( text);
							if (!yes)
								break entry;
						}

						if (!baseTable.hasSublevel( 56))
						 {
							writeLine( new StringBuffer( "")
								.append( title)
									.append( readNumberedComment())
										.append( decodeString( "")).toString());
							if (!yes)
								break entry;
						}

						depth = 1;
						writeLine( new StringBuffer( "")
							.append( title).append( readNumberedComment())
							.append( "").toString());
						assocTable.pushLevel( 56);
						baseTable.pushLevel( 56);

						exportChildrenNumbered();

						writeLine( new StringBuffer( decodeString( ""))
							.append( title).append( "").toString());
						baseTable.pop();
						assocTable.pop();
						depth = 0;
					}

					baseTable.pop();
					assocTable.pop();
					closeOutput();
					MemoryGuard.compactIfNeeded( tail, baseTable, assocTable);
				}
			}

			line = assocTable.nextMatchLevel( 45);
			check = true;
		}
	}

	// Open the file for the given name when writing to a directory,
	// and show the file being written.

	void openNextFile( String newName) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		// Only directory mode makes a new file per node, named from the leaf name plus a fixed
		// suffix; otherwise every node shares the one open printer.
		if (outputDir != null)
			outputFile = new File( outputDir,
				new StringBuffer( String.valueOf( newName))
					.append( decodeString( "")).toString());

		// Shows the file being written, or a fixed message when there is no file.
		if (processStatus != null) {
			if (outputFile != null) {
				processStatus.set( new StringBuffer( decodeString( ""))
					.append( outputFile.getName()).append( decodeString( ""))
						.toString());

				if (yes)
					processStatus.set( decodeString( ""));
			}
			else processStatus.set( decodeString( ""));
		}

		if (outputDir != null)
		 {
			FileWriter writer = new FileWriter( outputFile);

			PrintWriter out = new PrintWriter(
				new BufferedWriter( writer));
			printer = new WPrinter( out);
		}
	}

	// End one file when writing a file per node.

	void closeOutput() throws IOException
	 {
		// Only directory mode closes after each node; a single file stays open until finish.
		if (outputDir != null) {
			closeFile();
		}
	}

	// Close the file being written; a failed write shows here.

	void closeFile() throws IOException
	 {
		// The printer is a WPrinter in the file modes; the field is cleared before closing so no
		// later call writes to a closed writer.
		PrintWriter out = ((WPrinter) printer).out;
		printer = null;
		out.close();
		// PrintWriter does not throw on write failures, so checkError after close is where a
		// failed write shows, reported with the file's path.
		if (out.checkError())
			throw new IOException( outputFile.getPath());
	}

	// Export the children of the current node, one level deeper.

	void exportChildren() throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		// depth rises on entry and falls on exit, so a top node at depth 1 is unindented, its
		// children at depth 2 get one indent unit and grandchildren two.
		depth++;
		Long1 tail = MemoryGuard.snapshotUsage();
		CompoundName cc = assocTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			stop:
			 {
				if (check) {
					if (cc != null) {
						check = false;
						continue;
					}
				}
				else if (commutator == null
					|| !commutator.isOff())
					break stop;

				depth--;
				if (!yes)
					return;
			}

			// Same per-node rules as exportTree, but writing into the current output instead of
			// opening a file.
			String name = lineText( cc);
			if (name != null)
			 {
				content:
				 {
					if (name.length() == 0)
					 {
						String value = lineValue( cc);
						if (value == null)
							break content;
						writeLine( value);
						if (!yes)
							break content;
					}

					assocTable.peek();
					baseTable.change( cc);

					if (cc.isNumbered())
						name = new StringBuffer( "").append( name).toString();

					entry:
					 {
						if (!baseTable.hasSublevel( 56))
						 {
							writeLine( new StringBuffer( "")
								.append( name).append( readComment())
									.append( decodeString( "")).toString());
							if (!yes)
								break entry;
						}

						writeLine( new StringBuffer( "")
							.append( name).append( readComment())
								.append( "").toString());
						assocTable.pushLevel( 56);
						baseTable.pushLevel( 56);
						exportChildren();
						assocTable.pop();
						baseTable.pop();
						writeLine( new StringBuffer( decodeString( ""))
							.append( name).append( "").toString());
					}

					assocTable.pop();
					baseTable.pop();
				}

				MemoryGuard.compactIfNeeded( tail, baseTable, assocTable);
			}

			cc = assocTable.nextMatchLevel( 45);
			check = true;
		}
	}

	// Export the numbered children of the current node, one level deeper.

	void exportChildrenNumbered() throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		depth++;
		assocTable.setSingle( 37);
		Long1 tail = MemoryGuard.snapshotUsage();

		CompoundName cc;
		cc = assocTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			stop:
			 {
				if (check) {
					if (cc != null) {
						check = false;
						continue;
					}
				}
				else if (commutator == null
					|| !commutator.isOff()) {
					// The cursors are placed on the node before its title is read, since lineTitle
					// works from the base cursor; each path through the body then pops both
					// exactly once.
					assocTable.peek();
					baseTable.change( cc);
					break stop;
				}

				assocTable.resetHead();
				depth--;
				if (!yes)
					return;
			}

			String name = lineTitle( cc);

			node:
			 {
				// Non-numbered children have a null title and are dropped along with their
				// subtrees.
				if (name == null)
				 {
					assocTable.pop();
					baseTable.pop();

					if (!yes)
						break node;
				}

				entry:
				 {
					// A numbered child with no title writes its literal note text instead, or
					// nothing when that text is null.
					if (name.length() == 0)
					 {
						String text = readTitle();
						if (text == null)
							break entry;
						writeLine( text);
						if (!yes)
							break entry;
					}

					if (!baseTable.hasSublevel( 56))
					 {
						writeLine( new StringBuffer( "")
							.append( name)
								.append( readNumberedComment())
								.append( decodeString( "")).toString());
						if (!yes)
							break entry;
					}

					writeLine( new StringBuffer( "")
						.append( name).append( readNumberedComment())
						.append( "").toString());
					assocTable.pushLevel( 56);
					baseTable.pushLevel( 56);
					exportChildrenNumbered();
					assocTable.pop();
					baseTable.pop();
					writeLine( new StringBuffer( decodeString( ""))
						.append( name).append( "").toString());
				}

				assocTable.pop();
				baseTable.pop();
				MemoryGuard.compactIfNeeded( tail, baseTable, assocTable);
			}

			cc = assocTable.nextMatchLevel( 45);
			check = true;
		}
	}

	// Echo a line of text to the output, using its depth in the tree.

	void writeLine( String line) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		// Every written line advances lineCount, which the line status shows.
		if (lineStatus != null)
			lineStatus.set( lineCount++);

		StringBuffer b = new StringBuffer();
		int i;
		i = 1;

		boolean check;
		check = !yes;

		// Puts depth-1 copies of the indent unit before the text: depth 3 gives two, depth 0 or 1
		// gives none.
		while (true) {
			if (check) {
				if (i < depth) {
					check = false;
					continue;
				}

				printer.println( new StringBuffer(
					).append(  b).append(  line
						).toString());

				if (!yes)
					return;
			}
			else
				b.append( decodeString( ""));

			i++;
			check = true;
		}
	}

	// Generate name for given node, null if none.

	String lineText( CompoundName line)
	 {
		// A variable gives null, a literal or prefixed term gives an empty string, and a plain
		// name New York gives New_York, since spaces become underscores for use in file names.
		if (line.isVariable())
			return null;
		if (line.isLiteral() || line.isPrefixed())
			return "";
		String name = line.toString();
		if (name.length() == 0)
			name = null;
		else name = name.replace( ' ', '_');
		return name;
	}

	// Generate content for given node, null if none.

	String lineValue( CompoundName line)
	 {
		if (line.isLiteral()
			|| line.isPrefixed())
		 {
			String name = line.toString();
			// Drops the first and last characters, the enclosing quotes, so a literal 'abc' gives
			// abc and one with nothing between its quotes gives null.
			name = name.substring( 1, name.length()-1);
			if (name.length() == 0)
				name = null;
			return name;
		}
		return null;
	}

	// Collect the notes of the current node as text for its line.
	String readComment() throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		// Notes are added only when the association marks this node selected and the base node has
		// a level-57 sublevel; otherwise the line gets none.
		if (!assocTable.isSelected())
			return "";

		if (!baseTable.hasSublevel( 57))
			return "";

		baseTable.pushLevel( 57);
		StringBuffer b = new StringBuffer();
		Long1 tail = MemoryGuard.snapshotUsage();
		// Each entry under level 57 is a note; its name comes from lineText and its argument is
		// the text under its level-56 sublevel, and a note without an argument adds nothing.
		CompoundName line = baseTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			String name;

			stop:
			 {
				if (check) {
					if (line != null) {
						check = false;
						continue;
					}
				}
				else if (commutator == null
					|| !commutator.isOff()) {
					name = lineText( line);
					break stop;
				}

				baseTable.pop();
				name = b.toString();
				if (!yes)
					return name;
			}

			if (name != null)
			 {
				baseTable.peek();
				if (baseTable.hasSublevel( 56))
				 {
					baseTable.pushLevel( 56);
					String arg = baseTable.toString();

					kind:
					 {
						// Names with a certain prefix are replaced by one of two fixed names,
						// chosen by how the argument begins; every argument is quoted and escaped
						// by escapeXml.
						if (name.startsWith( ""))
						 {
							if (arg.startsWith( "")
								|| arg.startsWith( ""))
							 {
								name = decodeString( "");
								arg = escapeXml( arg);
								if (!yes)
									break kind;
							}

							name = decodeString( "");
							arg = escapeXml( arg);
							if (yes)
								arg = escapeXml( arg);
						}
						else arg = escapeXml( arg);
					}

					// Each note adds a space, its name, a separator and the quoted argument, so
					// two notes give two such pieces in order.
					b.append( new StringBuffer( " ").append(
						name).append( "").append( arg).toString());

					baseTable.pop();
				}

				// This pop undoes the peek made for the note.
				baseTable.pop();
				MemoryGuard.compactIfNeeded( tail, baseTable);
			}

			line = baseTable.nextMatchLevel( 45);
			check = true;
		}
	}

	// Return the title of a numbered node: the first note argument
	// that is not a variable, literal or prefixed term, or empty if none.

	String lineTitle( CompoundName line) throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		// Non-numbered nodes return null; a numbered node without the title note returns an empty
		// string, which exportChildrenNumbered answers by writing readTitle's text.
		if (!line.isNumbered())
			return null;

		// Requires the base cursor on the node; the title note is found by setting a head for the
		// match, cleared right after.
		baseTable.pushLevel( 57);

		// Check for title argument:

		baseTable.setHead( "");
		CompoundName cc = baseTable.matchLevel( 45);
		baseTable.resetHead();

		if (cc == null)
		 {
			baseTable.pop();
			return "";
		}

		baseTable.change( cc)
			.pushLevel( 56);

		CompoundName element = baseTable.matchLevel( 45);

		boolean check;
		check = !yes;

		// Skips variable, literal and prefixed arguments; the first other argument, or the end of
		// the arguments, leaves the loop.
		while (true) {
			if (check) {
				if (element != null) {
					check = false;
					continue;
				}
			}
			else if (element.isVariable()
				|| element.isLiteral()
				|| element.isPrefixed()) {
				element = baseTable.nextMatchLevel( 45);
				check = true;
				continue;
			}

			if (!yes) {
				String ao = "";
				if (element != null)
					ao = element.toString();
				// The three pops undo pushLevel(57), change and pushLevel(56), returning the
				// cursor to the node.
				baseTable.pop().pop().pop();
				return ao.replace( ' ', '_');
			}

			check = false;
		}
	 }

	// Return the text of the first literal or prefixed note argument,
	// null if it is empty or missing.

	String readTitle() throws IOException
	 {
		boolean yes;
		yes = Flags.on;

		// Same search as lineTitle but keeping the first literal or prefixed argument; a missing
		// title note returns an empty string, while an empty or missing argument returns null.
		baseTable.pushLevel( 57);

		// Find argument:

		baseTable.setHead( "");
		CompoundName cc = baseTable.matchLevel( 45);
		baseTable.resetHead();

		if (cc == null)
		 {
			baseTable.pop();
			return "";
		}

		baseTable.change( cc)
			.pushLevel( 56);

		CompoundName element = baseTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			if (check) {
				if (element != null) {
					check = false;
					continue;
				}
			}
			else if (!element.isLiteral()
				&& !element.isPrefixed()) {
				element = baseTable.nextMatchLevel( 45);
				check = true;
				continue;
			}

			if (!yes) {
				String ao;
				ao = null;

				if (element != null)
				 {
					String e = element.toString();
					// Strips the enclosing quotes as lineValue does.
					ao = e.substring( 1, e.length()-1);
					if (ao.length() == 0)
						ao = null;
				}

				baseTable.pop().pop().pop();
				return ao;
			}

			check = false;
		}
	}

	String readNumberedComment() throws IOException
	 {
		boolean yes;
		yes = Flags.on;
		// Like readComment, but it pushes level 57 without first testing for it, skips empty names
		// and names with a fixed prefix, and escapes each argument once without renaming.
		if (!assocTable.isSelected())
			return "";

		baseTable.pushLevel( 57);
		StringBuffer b = new StringBuffer();
		Long1 tail = MemoryGuard.snapshotUsage();
		CompoundName line = baseTable.matchLevel( 45);

		boolean check;
		check = !yes;

		while (true) {
			String name;

			stop:
			 {
				if (check) {
					if (line != null) {
						check = false;
						continue;
					}
				}
				else if (commutator == null
					|| !commutator.isOff()) {
					name = lineText( line);
					break stop;
				}

				baseTable.pop();
				name = b.toString();
				if (!yes)
					return name;
			}

			if (name != null && name.length() != 0 && !name.startsWith( ""))
			 {
				baseTable.peek();
				if (baseTable.hasSublevel( 56))
				 {
					baseTable.pushLevel( 56);
					String arg = escapeXml( baseTable.toString());
					b.append( new StringBuffer( " ").append(
						name).append( "").append( arg).toString());
					baseTable.pop();
				}

				baseTable.pop();
				MemoryGuard.compactIfNeeded( tail, baseTable);
			}

			line = baseTable.nextMatchLevel( 45);
			check = true;
		}
	 }

	// Quote a value, dropping its own quotes and escaping special characters.

	String escapeXml( String arg)
	{
		boolean yes;
		yes = Flags.on;

		char[] carg;
		carg = arg.toCharArray();

		StringBuffer b = new StringBuffer();

		int k;
		k = 0;
		int sliceLeng;
		sliceLeng = arg.length();

		// A leading single or double quote drops both the first and the last character, so 'a<b'
		// yields the wrapped a, escaped <, b.
		if (carg[ 0] == '\'' || carg[ 0] == '"')
		 {
			k++;
			sliceLeng--;
		}

		b.append( '"');

		int i;
		i = k;

		boolean check;
		check = !yes;

		// Each &, < and double quote is replaced by a fixed escape text and other characters are
		// copied, all wrapped in double quotes; x&y gives quote, x, the & escape, y, quote.
		while (true) {
			next:
			 {
				if (check) {
					if (i < sliceLeng) {
						check = false;
						continue;
					}

					b.append( '"');
					if (!yes)
						return b.toString();
				}
				else {
					if (carg[ i] == '&')
					 {
						b.append( decodeString( ""));
						if (!yes)
							break next;
					}

					if (carg[ i] == '<')
					 {
						b.append( decodeString( ""));
						if (!yes)
							break next;
					}

					if (carg[ i] == '"')
					 {
						b.append( decodeString( ""));
						if (yes)
							b.append( carg[ i]);
					}
					else b.append( carg[ i]);
				}
			}

			i++;
			check = true;
		}
	}

	/**
	 * Changes each character by XOR with a key chosen by its position modulo five; since XOR
	 * undoes itself, running the routine twice returns the input.
	 */
	private static String decodeString (String text)
	{
		char[] c;
		c = text.toCharArray();
		for (int i = 0, size = c.length; i < size; i += 1)
		{
			int key;
			switch (i % 5) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 25;
					break;
			}
			c[i] ^= key;
		}
		return new String (c);
	}
}

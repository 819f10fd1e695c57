/*
 * Holds one script's source text and turns it into a list of Statements that can be analysed and
 * then run against a Session. analyse walks the text with a Fielder, skipping whitespace, counting
 * lines and creating one Statement per chunk, and it records whether any statement has errors or
 * modifies data. execute re-analyses when needed, runs the statements in order, and commits
 * through the session's dbh. The per-run flags and stmList are shared by both synchronized
 * methods.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;
import sav.outfit.Fielder;
import sav.outfit.Lexis;
import sav.outfit.Long1;


public class Script implements Lexis {
	Session ss; DataList stmList; String text;
	boolean hasError;
	boolean hasFailure;
	boolean isAnalyzed;
	boolean dbModify;
	boolean modify;
	int modifyCount;

	public Script( String source ) { text = source; stmList = new DataList(); }

	synchronized void analyse( Session session ) {
		this.ss = session; dbModify = session.scr_modify = session.db.isModified();
		if ( !session.hideScriptStatus() ) {
			StringBuffer buffer = new StringBuffer( unmask( "" ) ); int cut = text.indexOf( '\n' );
			// With no newline, a single-line text over 69 characters is cut at 69 and given a
			// trailing marker, while a shorter one is used whole. Otherwise the cut falls at the
			// first newline.
			if ( cut < 0 ) if ( text.length() > 69 ) { cut = 69; if ( Flags.active ) cut = text.length(); } else cut = text.length();
			buffer.append( text.substring( 0, cut ) ); if ( cut < text.length() ) buffer.append( unmask( "" ) );
			session.setProcess( buffer.toString() );
			session.setProcess( unmask( "" ) );
		}
		stmList = new DataList();
		hasError = false;
		// The caller's script line is kept in lines so it can be restored after analysis.
		int len = text.length(), begin = 0, lines = session.getScriptLine(), line = lines;
		if ( !session.hideScriptStatus() ) session.setScriptLine( ++line );
		modifyCount = 0; modify = false;
    Statement statement = null;
		// A ZException only sets hasError. Any other exception is also printed and recorded as an
		// Error carrying the current line and offset.
		try {
			Fielder fielder = new Fielder( text, begin, len ); int next = fielder.passSpace();
			while ( true ) {
				// walk over the skipped text, counting its lines
				while ( begin < next ) {
					if ( text.charAt( begin ) == '\n' ) line++;
					begin++;
				}
				if ( !session.hideScriptStatus() ) session.setScriptLine( line );
				// Reaching the end after skipping whitespace ends the scan, so trailing blank text
				// produces no statement.
				if ( begin == len ) break;
				stmList.add( statement = new Statement( line, text, begin ) ); statement.scr = this;
				statement.analyse( session );
				hasError |= statement.hasErrors();
				// modify is raised once any statement reports a modification.
				if ( statement.modify && modifyCount == 0 ) modify = true;
				fielder = new Fielder( text, statement.end(), len ); next = fielder.passSpace();
			}
		} catch ( ZException e ) { hasError = true; }
		catch ( Exception e ) { e.printStackTrace(); hasError = true; new Error( session, e, line, begin ); }
		if ( !session.hideScriptStatus() ) { session.clearScriptLine(); session.setScriptLine( lines ); session.clearProcess(); }
		isAnalyzed = true;
	}

  /**
   * Returns true only when the script was analysed for this same session and either no statement
   * modifies data or the database's modified flag still equals the value seen at analysis. In
   * every other case it returns false, which forces execute to re-analyse.
   */
  boolean isAnalyzed( Session session ) {
	  if ( isAnalyzed && this.ss == session )
			if ( modify ) if ( dbModify == session.db.isModified() ) return true;
			else return false;
		else return true;
	  return false;
  }

	synchronized void execute( Session session ) {
		hasFailure = false; Statement statement = null, first = null;
		if ( !isAnalyzed( session ) ) analyse( session );
		if ( !hasStatements() ) return;
		// Nothing runs if analysis found any error.
		if ( hasErrors() ) return;
		int lin = session.getScriptLine();
		int line = lin;
		if ( !session.hideScriptStatus() ) session.setScriptLine( ++line );
		// A non-ZException is recorded as a Failure at the failing statement's expression start.
		// The commit below still runs after a failure.
		try {
			if ( !session.hideScriptStatus() ) session.setProcess( unmask( "" ) );
      // The memory snapshot taken before the loop is passed to compactIfNeeded after each
      // statement.
      Long1 l = MemoryGuard.snapshotUsage();
			statement = first = (Statement)stmList.getFirst();
			while ( statement != null ) {
				// Execution stops early once the session's comm is off.
				if ( session.comm.isOff() ) break;
				line = statement.getLineNumber();
				if ( !session.hideScriptStatus() ) session.setScriptLine( line );
				statement.execute( session );
				hasFailure |= statement.hasFailures();
				MemoryGuard.compactIfNeeded( l, session.db.buffer );
				statement = (Statement)stmList.getNext();
			}
		} catch ( ZException e ) { hasFailure = true; }
		catch ( Exception e ) { e.printStackTrace(); hasFailure = true; new Failure( session, e, line, statement. expressBegin() ); }
		try { session.dbh.commitAll(); }
		catch ( IOException e ) { e.printStackTrace(); hasFailure = true; new Failure( session, e, lin, first.expressBegin() ); }
		if ( !session.hideScriptStatus() ) { session.clearScriptLine(); session.setScriptLine( lin ); session.clearProcess(); }
	}

	public String getText() { return text; }

	/**
	 * Returns null before analysis, and otherwise the statements in list order.
	 */
	public Statement[] statements() {
		if ( !isAnalyzed ) return null;
		int length = stmList.size();
		Statement[] stmn = new Statement[ length ];
		Statement t = (Statement)stmList.getFirst();
		i: for ( int i = 0; true; ) {
			if ( i < length ) { stmn[ i ] = t; t = (Statement)stmList.getNext(); i++; continue i; }
			return stmn;
		}
	}
  	
	public boolean hasStatements() { return !stmList.isEmpty(); }

	public int countStatements() { return stmList.size(); }

  	public boolean hasWarnings() { if ( hasErrors() || hasFailures() ) return true; return false; }

  	public boolean hasErrors() { return hasError; }
  	
  	public boolean hasFailures() { return hasFailure; }
  	
	/**
	 * Rebuilds the script by appending each statement's rightExpression, a marker chosen by
	 * whether it is empty or has errors, and a system property value after every statement.
	 */
	String correct() {
		if ( !isAnalyzed ) return null;
		StringBuffer buffer = new StringBuffer();
		Statement[] stmn = statements();
    	int l = stmn.length;
		i: for ( int i = 0; true; ) {
			if ( i < l ) { Statement s = stmn[ i ];
				String str = s.rightExpression();
				buffer.append( str );
				mark: {
					if ( str.length() == 0 ) { buffer.append( unmask( "" ) ); if ( !Flags.active ) break mark; }
					if ( s.hasErrors() ) { buffer.append( unmask( "" ) ); if ( Flags.active ) buffer.append( "" ); }
					else buffer.append( "" );
				}
				buffer.append( System.getProperty( unmask( "" ) ) );
				
				i++; continue i;
			}
			break;
		}
		return buffer.toString();
	}

	// XOR-unmasks a stored string with a five-value key
	private static String unmask( String s ) {
		char[] cs = s.toCharArray();
		for ( int i = 0; i < cs.length; i++ ) {
			int key;
			switch ( i % 5 ) {
				case 0: key = 110; break;
				case 1: key = 35; break;
				case 2: key = 42; break;
				case 3: key = 71; break;
				default: key = 64; break;
			}
			cs[ i ] = (char)( cs[ i ] ^ key );
		}
		return new String( cs );
	}
}

/*
 * Implements each ZParser hook with an empty body, so a parse through it builds nothing.
 */
package sav.outfit;

public class VainParser extends ZParser {
	protected void startClass() {		
	}
	protected void endClass() {		
	}
	protected void object() {
	}
	protected void startRelation() {
	}
	protected void endRelation() {
	}
	protected void element(String el) {
	}
	
}

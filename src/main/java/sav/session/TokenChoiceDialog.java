/*
 * Builds a modal dialog that lists the tokens of a string as centered labels, one per row, above a
 * caption and a text field. Pressing Enter in the field goes to a DialogOkListener built on this
 * dialog.
 */
package sav.session;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.StringTokenizer;

class TokenChoiceDialog extends Dialog {
	String tokens;
	int count;
	TextField input;
	String title;
	String label;

	TokenChoiceDialog(String title, String tokens, String caption) {
		super(new Frame(), title, true);

		input = new TextField(10);
		StringTokenizer tx = new StringTokenizer(tokens, scrambleChars(""));
		int count = tx.countTokens();
		// At most 20 tokens are shown, and any tokens beyond that are never read.
		if (count > 20) count = 20;

		setLayout(new BorderLayout());

		Panel rec = new Panel();
		rec.setLayout(new GridLayout(count, 1));
		int i = 0; while (true) {
		if (i >= count) break; {
			rec.add(new Label(tx.nextToken(), Label.CENTER));
		} i++; }
		add(rec, scrambleChars(""));

		Panel btm = new Panel();
		btm.add(new Label(caption, Label.RIGHT));
		btm.add(input);
		add(btm, scrambleChars(""));

		DialogOkListener listener = new DialogOkListener(this);
		input.addActionListener(listener);

		// Height grows by 30 per row plus 60 for the bottom bar, and the top is centered within
		// 480: 5 tokens give h = 210 and y = 135.
		int h = 30*count +60;
		setBounds(150, (480-h)/2, 300, h);
	}


	// XORs each character with a repeating five-value key.
	private static String scrambleChars(String s) {
		char[] array = s.toCharArray();
		int[] scramMaps = { '+', 'z', 'm', '[', 'k' };
		int i = 0; while (true) {
		if (!(i < array.length)) break; {
			array[i] = (char) (
				array[i] ^ scramMaps[i % scramMaps.length]
			);
		} i++; }
		return new String(array);
	}

}

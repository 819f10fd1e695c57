/*
 * Handles the dialog's OK action: hides the dialog, then stores the integer typed into its input
 * field in count; text that does not parse leaves count as it was.
 */
package sav.session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOkListener
    implements ActionListener
{

    final TokenChoiceDialog dialog;

    DialogOkListener(TokenChoiceDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent ae)
    {
        dialog.setVisible(false);
        try
        {
            dialog.count = Integer.parseInt(dialog.input.getText());
        }
        catch(NumberFormatException e) { }
    }

}

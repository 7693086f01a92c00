package com.belnovia.jw.controller;

import com.belnovia.jw.Messages;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * About box dialog. Presents application information to user.
 */
@SuppressWarnings("serial")
public class AboutBoxDialog extends JDialog {
    Main parent;

    /**
     * Main constructor.
     * @param parent Parent frame
     */
    public AboutBoxDialog(Main parent) {
        // Stored for the dialog's lifetime; nothing in this class reads it.
        this.parent = parent;

        // set title
        this.setTitle(Messages.getString("AboutBoxDialog.AboutDialogTitle")); //$NON-NLS-1$

        //about box components

        // main panel
        JPanel aboutMainPanel = new JPanel();

        // left panel - contains logo
        JPanel aboutLogoPanel = new JPanel();
        aboutLogoPanel.setLayout(new FlowLayout());
        // The path starts with a slash, so it is resolved from the classpath root, not from this
        // class's package.
        ImageIcon lockLogo = new ImageIcon(getClass().getResource(Main.LOGO_PATH));
        aboutLogoPanel.add(new JLabel(lockLogo, SwingConstants.CENTER));

        // right panel - text listing
        JPanel aboutTextPanel = new JPanel();
        aboutTextPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Y_AXIS stacks the labels and spacers top to bottom in the order they are added.
        aboutTextPanel.setLayout(new BoxLayout(aboutTextPanel, BoxLayout.Y_AXIS));

        // version and copyrights
        aboutTextPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        aboutTextPanel.add(Box.createVerticalGlue());
        // The version number is fixed text here and does not come from the message bundle.
        aboutTextPanel.add(new JLabel(Messages.getString("AboutBoxDialog.AboutDialogVersion") + ": 3.0.5")); //$NON-NLS-1$ //$NON-NLS-2$
        aboutTextPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        aboutTextPanel.add(new JLabel(Messages.getString("Main.CopyrightWord") + " 2001-2007 " + Messages.getString("Main.WiKIDCompanyName"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        aboutTextPanel.add(new JLabel("Released under the GNU General Public License.")); //$NON-NLS-1$
        aboutTextPanel.add(Box.createRigidArea(new Dimension(0, 20)));

        // WiKID url
        aboutTextPanel.add(new JLabel(Messages.getString("Main.WiKIDURL"))); //$NON-NLS-1$

        // add left and right panels
        aboutMainPanel.add(aboutLogoPanel);
        aboutMainPanel.add(aboutTextPanel);

        // add main panel to dialog
        this.add(aboutMainPanel);

        // pack and resize window
        this.pack();
        // Packing first makes the preferred size match the laid-out content, so the window ends up
        // exactly that size.
        this.setSize(this.getPreferredSize());
    }
}

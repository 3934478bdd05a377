/*
 * Asks the user for a token PIN in a modal dialog and hands the entered characters to a
 * PinCallback. display is the only entry point: it creates a throwaway instance whose init builds
 * the window, lays out a scaled logo, a label with a password field and OK and Cancel buttons,
 * then shows it. Because the dialog is application-modal, setVisible inside init blocks and
 * display returns only after the dialog is disposed. Only OK, or Enter through the default button,
 * calls the callback; Cancel, Escape and closing the window just dispose.
 */
package svelte;

import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.border.EmptyBorder;

import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PinDlg {
    private static final Logger logger = LoggerFactory.getLogger(PinDlg.class);

    /**
     * Kept as a field so the button and Escape lambdas can dispose the dialog they belong to.
     */
    private javax.swing.JDialog dlg;

    private PinDlg() {}

    public static void display(javax.swing.JDialog owner, PinCallback callback) {
        PinDlg view = new PinDlg();
        view.init(owner, callback);
    }

    private void init(javax.swing.JDialog owner, PinCallback callback) {
        logger.info("display Pin dialog");
        dlg = new javax.swing.JDialog(owner, "Enter token pin", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(), javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        dlg.setTitle(bundle.getString("enterpin.title"));
        dlg.setIconImage(Resource.getImage("/applogo.png"));


        javax.swing.JLabel logoLabel = new javax.swing.JLabel();
        logoLabel.setOpaque(true);
        logoLabel.setBackground(Color.WHITE);
        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        logoLabel.setBorder(new EmptyBorder(0, 4, 0, 4));
        javax.swing.ImageIcon imageIcon = new javax.swing.ImageIcon(Resource.getImage("/stisc_logo.png"));
        // Shrinks the logo to 60 percent, truncating to whole pixels: a 200 by 75 icon becomes 120
        // by 45.
        float scale = 0.60f;
        int newWidth = (int)(imageIcon.getIconWidth() * scale);
        int newHeight = (int)(imageIcon.getIconHeight() * scale);
        Image image = imageIcon.getImage();
        image = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
        imageIcon = new javax.swing.ImageIcon(image);
        logoLabel.setIcon(imageIcon);

        javax.swing.JButton btnOk = new javax.swing.JButton();
        btnOk.setText(bundle.getString("btn.ok"));

        javax.swing.JButton btnCancel = new javax.swing.JButton();
        btnCancel.setText(bundle.getString("btn.cancel"));

        javax.swing.JLabel pinLabel = new javax.swing.JLabel();
        pinLabel.setText(bundle.getString("lbl.enterPin"));

        javax.swing.JPasswordField pinField = new javax.swing.JPasswordField();

        //dialog events
        btnOk.addActionListener(e -> {
            dlg.dispose();
            // The dialog is disposed first, so the callback runs with the window already closed;
            // getPassword returns a char array rather than a String, and the callback receives
            // that array together with true.
            callback.run(true, pinField.getPassword());
        });

        btnCancel.addActionListener(e -> {
            dlg.dispose();
        });

        Container pane = dlg.getContentPane();

        GroupLayout layout = new GroupLayout(pane);
        pane.setLayout(layout);
        layout.setAutoCreateGaps(true);

        //Create a parallel group for the horizontal axis
        GroupLayout.ParallelGroup hGroup = layout.createParallelGroup();

        //Create a sequential group for the label and password row
        GroupLayout.SequentialGroup h1 = layout.createSequentialGroup();

        //Add the logo, then fill the row h1 between container gaps
        hGroup.addComponent(logoLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        h1.addContainerGap();
        h1.addComponent(pinLabel);
        h1.addComponent(pinField);
        h1.addContainerGap();
        hGroup.addGroup(h1);

        GroupLayout.SequentialGroup h2 = layout.createSequentialGroup();
        h2.addComponent(btnOk);
        h2.addComponent(btnCancel);
        h2.addContainerGap();
        // TRAILING alignment pushes the OK and Cancel pair to the right edge, while the logo
        // stretches across the full width with a minimum of zero.
        hGroup.addGroup(GroupLayout.Alignment.TRAILING, h2);

        //Add the group hGroup to the layout
        layout.setHorizontalGroup(hGroup);

        //Create a sequential group v1
        GroupLayout.SequentialGroup v1 = layout.createSequentialGroup();

        v1.addComponent(logoLabel);
        // Flexible gaps of at least 4 and preferably 16 pixels separate the logo, the PIN row and
        // the buttons, and they absorb any extra height.
        v1.addGap(4, 16, Short.MAX_VALUE);

        // Baseline alignment lines up the label text with the text inside the password field.
        GroupLayout.ParallelGroup vRow1 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vRow1.addComponent(pinLabel);
        vRow1.addComponent(pinField);
        v1.addGroup(vRow1);

        v1.addGap(4, 16, Short.MAX_VALUE);

        GroupLayout.ParallelGroup btnRow = layout.createParallelGroup();
        btnRow.addComponent(btnOk);
        btnRow.addComponent(btnCancel);
        v1.addGroup(btnRow);
        v1.addContainerGap();

        //Set v1 as the vertical group of the layout
        layout.setVerticalGroup(v1);
        // The minimum size of 310 by 96 is set before pack so the packed window is never smaller
        // than that.
        dlg.setMinimumSize(new java.awt.Dimension(310, 96));
        dlg.pack();
        dlg.getRootPane().setDefaultButton(btnOk);

        dlg.setLocationRelativeTo(owner);
        dlg.setAlwaysOnTop(true);
        dlg.requestFocus();
        dlg.setVisible(true);

    }
}

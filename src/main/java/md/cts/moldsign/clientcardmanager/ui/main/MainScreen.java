/*
 * A card-information window for one slot: a banner image above a MainPanel built from the slot id
 * and filled before the frame is shown.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.ghesar.Resource;

public final class MainScreen extends JFrame {

    private MainPanel mpanel;

    /**
     * The constructor shows the frame itself, so creating one is enough to open it; components are
     * built before pack so the packed size fits them, and the frame is centred before being made
     * visible. Escape and the close button both dispose it.
     */
    public MainScreen(Long slotGlobalId) {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        getRootPane().registerKeyboardAction(s -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        initComponents(slotGlobalId);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void initComponents(Long slotGlobalId) {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("mainframe.card_info"));
        setIconImage(Resource.getImage("/applogo.png"));
        JLabel lblBanner = new JLabel();
        lblBanner.setOpaque(true);
        lblBanner.setBackground(new Color(15, 24, 56));
        lblBanner.setIcon(new ImageIcon(Resource.getImage("/MoldSign 2.jpg")));
        // refreshCardInfo runs before the panel is added and before pack measures the frame.
        mpanel = new MainPanel(slotGlobalId);
        mpanel.refreshCardInfo();
        JPanel layerHolder = new JPanel();
        layerHolder.setLayout(new BorderLayout());
        layerHolder.add(mpanel, BorderLayout.CENTER);
        Container pane = getContentPane();
        pane.add(lblBanner, BorderLayout.PAGE_START);
        pane.add(layerHolder, BorderLayout.CENTER);
    }
}

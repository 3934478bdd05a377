/*
 * Shows a modal progress window for a SwingWorker and reacts to the worker's property changes.
 * Nothing runs at construction: when the dialog is shown, onDialogShow registers the dialog as a
 * listener and starts the worker, so the work begins only once the modal window is on screen.
 * propertyChange turns progress events into a determinate bar, currentOperation messages into the
 * label and title, and the final state change into a result, error or cancellation message, after
 * which the dialog unregisters itself and closes.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBarDialog extends JDialog implements PropertyChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(ProgressBarDialog.class);
    /**
     * Held until the dialog is shown; a SwingWorker runs its background task only once, so each
     * dialog drives one job.
     */
    private final SwingWorker<ProgressBarModel, String> worker;

    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
        // A null owner with modal set to true means setVisible blocks the caller until the worker
        // finishes and the dialog disposes itself.
        super((java.awt.Frame) null, true);

        setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        initComponents();
        pack();
        
        // Starts as an indeterminate bar and switches to a measured value on the first progress
        // event.
        progressBar.setIndeterminate(true);

        this.worker = worker;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker delivers its property changes on the event dispatch thread, so the
        // components are updated directly here; progress values run from 0 to 100, which matches
        // the bar's default range.
        if ("progress".equals(evt.getPropertyName())) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setIndeterminate(false);
            progressBar.setValue(progress);
        }

        if ("currentOperation".equals(evt.getPropertyName())) {
            String message = (String) evt.getNewValue();
            lblCurrentOperation.setText(message);
            setTitle(message);
        }

        if ("state".equals(evt.getPropertyName())) {
            SwingWorker<ProgressBarModel, String> source = (SwingWorker) evt.getSource();
            // A cancelled worker also reports isDone, so the isCancelled check keeps this branch
            // and the cancellation branch below exclusive. A null result closes the dialog without
            // any message.
            if (source.isDone() && !source.isCancelled()) {
                try {
                    // get does not block here because the worker is already done; an exception
                    // thrown in the background task surfaces as ExecutionException.
                    ProgressBarModel result = source.get();

                    if (result != null) {
                        // The model supplies the text, used as both message and title, and the
                        // JOptionPane message type.
                        JOptionPane.showMessageDialog(this, result.getMessage(), result.getMessage(), result.getMessageType());
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // A failed worker is logged and shown to the user, then the dialog closes.
                    logger.error("", ex);
                    JOptionPane.showMessageDialog(this, "Operation failed", "The operation failed", JOptionPane.ERROR_MESSAGE);
                }

                // The listener is removed before disposing so the finished worker no longer refers
                // back to this dialog.
                source.removePropertyChangeListener(this);
                dispose();
            }

            if (source.isCancelled()) {
                JOptionPane.showMessageDialog(this, "Operation canceled", "The operation was canceled", JOptionPane.ERROR_MESSAGE);

                source.removePropertyChangeListener(this);
                dispose();
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">          
    private void initComponents() {
        progressBar = new javax.swing.JProgressBar();
        lblCurrentOperation = new javax.swing.JLabel();

        setIconImage(Resource.getImage("/applogo.png"));
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                onDialogShow(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
                    .addComponent(lblCurrentOperation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(25, Short.MAX_VALUE)
                .addComponent(lblCurrentOperation)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>                        

    /**
     * Runs on each componentShown; the worker then works on a background thread while this modal
     * dialog keeps handling events.
     */
    private void onDialogShow(java.awt.event.ComponentEvent evt) {                              
        worker.addPropertyChangeListener(this);
        worker.execute();
    }                             

    // Variables declaration - do not modify
    private javax.swing.JLabel lblCurrentOperation;
    private javax.swing.JProgressBar progressBar;
    // End of variables declaration
}

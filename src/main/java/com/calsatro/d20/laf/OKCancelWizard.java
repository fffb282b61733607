/*
 * Runs a stack of pages inside an OK/Cancel panel: the last page added is the one shown, and
 * Cancel backs up one page at a time. The content area sits inside a BlockerView that subclasses
 * reach through blocker(). Subclasses supply the first page, which establishContent pushes, and
 * the commit that OK runs.
 */
package com.calsatro.d20.laf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.win.MGWinUtil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class OKCancelWizard extends D20OKCancelReadyPanel {

    private final BlockerView blocker;
    private final JComponent contentArea;

    private final LinkedList<Page> pages = new LinkedList<>();

    public interface Page {
        JComponent peekContent();

        /**
         * Called so that page can respond to the user clicking the CANCEL
         * button.
         *
         * @return True if the page handled the cancel itself.
         * Otherwise, false to drop this page and revert to the previous page.
         */
        boolean processCancel();
    }

    public OKCancelWizard() {
        this.contentArea = LAF.Area.clear();
        this.blocker = LAF.Area.blocker(this.contentArea);

        this.setLayout(new BorderLayout());
        this.add(this.blocker, BorderLayout.CENTER);

        // OK starts disabled.
        this.setEnabled_OK(false);
    }

    public final BlockerView blocker() {
        return this.blocker;
    }

    /**
     * Once the window opens, Enter triggers OK and Escape triggers Cancel.
     */
    @Override
    protected final void recognizeWindowOpened(WindowEvent e) {
        Window parent = SwingUtilities.getWindowAncestor(this);
        MGWinUtil.setEnterButton(parent, this.getButtonOK());
        MGWinUtil.setEscapeButton(parent, this.getButtonCancel());
    }

    protected final void establishContent() {
        addPage(buildFirstPage());
    }

    public final void addPage(final Page page) {
        this.pages.add(page);

        showPage();
    }

    /**
     * Replaces everything in the content area with the last page's content.
     */
    public final void showPage() {
        Page page = this.pages.peekLast();

        this.contentArea.removeAll();
        this.contentArea.add(page.peekContent());

        this.contentArea.validate();
        this.contentArea.repaint();
    }

    protected abstract Page buildFirstPage();

    protected final Page peekCurrentPage() {
        return this.pages.peekLast();
    }

    @Override
    protected final void recognizePressedOK() throws Exception {
        commit();
    }

    protected abstract void commit() throws Exception;

    /**
     * The current page may handle Cancel itself. Otherwise it is dropped. If a page remains, it is
     * shown and haltCancelRecognition is called; if none remains, the method returns without that
     * call. For example, with pages A and B, the first Cancel shows A, and the second removes A
     * and returns.
     */
    @Override
    protected final void recognizePressedCancel() throws Exception {
        if (this.peekCurrentPage().processCancel()) {
            return;
        }

        this.pages.pollLast();

        if (this.pages.isEmpty()) {
            return;
        }

        showPage();

        haltCancelRecognition();
    }

}

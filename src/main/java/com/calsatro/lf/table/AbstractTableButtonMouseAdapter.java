/*
 * Gives ButtonizedTableValue cells in a MultiSortTable press, drag and release behavior like a
 * button. A left press selects the button under the pointer if it is hit, a drag keeps it selected
 * only while the pointer is over a hit, and a release fires doClick only if it lands on a hit in
 * the same cell as the press. When no button is armed, a release in the same valid cell as the
 * press goes to processRightClick or processNormalClick. pressClick and pressedButton carry one
 * cycle's state and are reset at the end of every release.
 */
package com.calsatro.lf.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

public abstract class AbstractTableButtonMouseAdapter extends MouseAdapter {
    private final MultiSortTable table;

    public AbstractTableButtonMouseAdapter(MultiSortTable table) {
        this.table = table;
        this.table.addMouseListener(this);
        this.table.addMouseMotionListener(this);
    }

    /**
     * State for one press/release cycle, cleared on every release.
     */
    private TableClick pressClick = null;
    private AbstractButton pressedButton = null;

    @Override
    public final void mousePressed(final MouseEvent evt) {
        // The press is recorded for every mouse button, so release can check the same cell for
        // right clicks too.
        pressClick = new TableClick(table, evt);
        if (pressClick.isLeft()) {
            /** Press the button right away. **/
            armButton(pressClick);
        }
    }

    private void armButton(TableClick click) {
        if (click.value instanceof ButtonizedTableValue) {
            ButtonizedTableValue ztv = (ButtonizedTableValue) click.value;
            AbstractButton button = ztv.getButton();

            if (null != button && ztv.isHit(click)) {
                /** Only press a button that was actually hit. **/
                pressedButton = button;
                pressedButton.setSelected(true);
                table.repaint();
            }
        }
    }

    /**
     * No limit by default; returning 1 would make the release of a double click (click count 2)
     * disarm the button and be dropped.
     */
    protected int defineMaxClicks() {
        return Integer.MAX_VALUE;
    }

    @Override
    public final void mouseReleased(final MouseEvent evt) {
        /** Ignore the event if there are more clicks than the subclass allows. **/
        if (evt.getClickCount() > defineMaxClicks()) {
            if (null != pressedButton) {
                pressedButton.setSelected(false);
                table.repaint();
            }
            pressClick = null;
            pressedButton = null;
            return;
        }

        TableClick click = new TableClick(table, evt);

        // While a button is armed, the release only settles that button and never reaches
        // processNormalClick or processRightClick.
        if (null != pressedButton) {
            pressedButton.setSelected(false);

            if (click.value instanceof ButtonizedTableValue) {
                ButtonizedTableValue ztv = (ButtonizedTableValue) click.value;

                // isSameCell compares view row and column, so releasing over the same button in
                // another row does not fire.
                if (ztv.isHit(click) && click.isSameCell(pressClick)) {
                    /** Released over the same button: fire it. **/
                    ztv.getButton().doClick();
                }
            }

            table.repaint();
        } else if (click.isSameCell(pressClick) && click.isValid()) {
            if (click.isRight())
                processRightClick(click);
            else
                processNormalClick(click);
        }
        pressClick = null;
        pressedButton = null;
    }

    @Override
    public final void mouseDragged(MouseEvent evt) {
        TableClick click = new TableClick(table, evt);

        if (null != pressedButton) {
            if (click.value instanceof  ButtonizedTableValue) {
                ButtonizedTableValue ztv = (ButtonizedTableValue) click.value;
                // Selection follows the pointer, so dragging back onto the hit area selects the
                // button again before release.
                pressedButton.setSelected(ztv.isHit(click));
            } else
                pressedButton.setSelected(false);

            table.repaint();
        }
    }

    protected abstract void processNormalClick(TableClick post);

    protected abstract void processRightClick(TableClick post);
}

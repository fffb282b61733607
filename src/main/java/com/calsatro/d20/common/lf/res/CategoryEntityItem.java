/*
 * Draws one image tile of the chooser, with a preferred size of 128 by 128, and makes it act like
 * a button. Activating it reports its ID to the owning view and marks it selected through the
 * shared EntitySelectionManager, which clears the previous tile's frame. A double left-click also
 * fires the action listener set through pokeActionListener, which the view uses to press OK.
 */
package com.calsatro.d20.common.lf.res;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * This class represents an entry in the item display panel of a
 * {@link CategoryEntityChooserView}.
 */
public class CategoryEntityItem extends JComponent {
    private final CategoryEntityChooserView view;
    private short id;
    private Image image;
    private Dimension imageDimension;
    private boolean selected;
    private final EntitySelectionManager manager;
    private ActionListener actionListener;

    public CategoryEntityItem(CategoryEntityChooserView view, short id, Image image, EntitySelectionManager manager) {
        this.view = view;
        this.manager = manager;
        setImage(id, image);

        this.setPreferredSize(new Dimension(128, 128));
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        new ButtonMimicAdapter(this, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClick();
            }
        });

        // No double-click action exists until pokeActionListener supplies one.
        this.actionListener = null;
        addMouseListener(new EliteMouseAdapter() {
            @Override
            protected void leftClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && null != actionListener)
                    actionListener.actionPerformed(new ActionEvent(CategoryEntityItem.this, 0, "action"));
            }
        });
    }

    public short accessID() {
        return id;
    }

    /**
     * The view is told first, which sets its selected ID and notifies its listeners. Only then
     * does the manager move the highlight and refresh the info bar.
     */
    public void doClick() {
        view.assignImage(id, this.image);
        manager.setSelected(this);
    }

    public void setImage(short id, Image image) {
        this.id = id;
        this.image = image;

        // The size is read once, here, with this tile as the image observer; a null image gives no
        // size.
        this.imageDimension = this.image != null ? new Dimension(this.image.getWidth(this), this.image.getHeight(this)) : null;
    }

    /**
     * Returns a copy, so callers can't change the stored size; returns 0x0 when there is no image.
     */
    public Dimension peekImageDimension() {
        if (null == this.imageDimension)
            return new Dimension(0, 0);
        return new Dimension(this.imageDimension);
    }

    public void setSelected(boolean x) {
        this.selected = x;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Dimension size = getSize();

        if (this.image != null)
            D20ImageEffects.drawBestFit((Graphics2D) g0, this.image, new Rectangle(size), this);
        else {
            g0.setColor(Color.BLACK);
            g0.fillRect(0, 0, size.width, size.height);
        }
        // Draws a 3-pixel frame, two white outlines outside one black. On a 128x128 tile they span
        // 0 to 127, 1 to 126 and 2 to 125.
        if (this.selected) {
            g0.setColor(Color.WHITE);
            g0.drawRect(0, 0, size.width - 1, size.height - 1);
            g0.drawRect(1, 1, size.width - 3, size.height - 3);

            g0.setColor(Color.BLACK);
            g0.drawRect(2, 2, size.width - 5, size.height - 5);
        }
    }

    public void pokeActionListener(ActionListener al) {
        this.actionListener = al;
    }
}

/*
 * Edits the marketplace's ordered banner list as numbered rows, each with move-up, move-down and
 * delete controls, plus an add button at the end. Every structural change edits _banners and then
 * calls rebuild, which recreates all rows so that _items lines up index for index with _banners.
 * Typing writes the trimmed text straight into the row's BannerModel. commit re-reads every field
 * through acquire and replaces the target's list with new BannerModel objects.
 */
package com.calsatro.d20.common.live.content.manage;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
final class BannersArea extends JComponent {

    /**
     * A new list holding the model's own BannerModel objects, so field edits reach those objects
     * even before commit; adding, removing and reordering affect only this copy.
     */
    private final List<BannerModel> _banners;

    /**
     * Parallel to _banners: row i shows banner i. The whole list is replaced on each rebuild.
     */
    private List<BannerItem> _items;

    @SuppressWarnings("rawtypes")
    BannersArea(final MarketplaceModel model) {
        this.setBorder(D20LF.Brdr.titled("Banners"));
        VerticalFlowLayout layout = new VerticalFlowLayout();
        layout.setVgap(0);
        this.setLayout(layout);

        this._banners = new ArrayList<>(model.getBanners());

        rebuild();
    }

    /**
     * Discards every row and rebuilds them, numbering from 1. validate and repaint are needed
     * because the children change after the component is on screen.
     */
    private void rebuild() {
        this.removeAll();

        this._items = new ArrayList<>();
        int index = 1;
        for (final BannerModel banner : this._banners) {
            BannerItem item = new BannerItem(index++, banner);
            this.add(item);
            this._items.add(item);
        }

        this.add(Box.createVerticalStrut(4));
        this.add(LAF.Button.common(new AddBannerAction()));

        this.validate();
        this.repaint();
    }

    /**
     * Clears the target list before producing rows. If any row's produce throws, the target keeps
     * only the banners produced before that row.
     */
    void commit(MarketplaceModel target) throws UserVisibleException {
        List<BannerModel> banners = target.getBanners();

        banners.clear();

        for (BannerItem itemUI : this._items) {
            final BannerModel itemData = itemUI.produce();
            banners.add(itemData);
        }
    }

    @SuppressWarnings("serial")
    private final class BannerItem extends JComponent {

        private final JTextField _imageField;
        private final JTextField _targetField;

        private final boolean _striped;

        @SuppressWarnings("ConstantConditions")
        BannerItem(int count, final BannerModel model) {
            // Even-numbered rows (2, 4, ...) get the tinted background, giving alternating stripes
            // in rebuild order.
            this._striped = (count % 2) == 0;
            final int textCols = 14;

            this._imageField = D20LF.T.field(model.getImageUrl(), textCols);
            this._imageField.getDocument().addDocumentListener(new ContentChangedAdapter() {
                @Override
                protected void recognizeChange() {
                    // Stores the trimmed text, so surrounding spaces never reach the model through
                    // typing.
                    model.setImageUrl(BannerItem.this._imageField.getText().trim());
                }
            });

            this._targetField = D20LF.T.field(model.getTargetUrl(), textCols);
            this._targetField.getDocument().addDocumentListener(new ContentChangedAdapter() {
                @Override
                protected void recognizeChange() {
                    model.setTargetUrl(BannerItem.this._targetField.getText().trim());
                }
            });

            final String[] labels = {"Image URL", "Target URL"};
            final JComponent[] fields = {this._imageField, this._targetField};

            final JLabel label = LAF.Label.common(Integer.toString(count), 24);
            PanelFactory.fixWidth(label, 28);

            JComponent labelAndTumblers = LAF.Area.clear();
            labelAndTumblers.add(buildMoveButtons(), BorderLayout.WEST);
            labelAndTumblers.add(label, BorderLayout.EAST);

            final JComponent entireBanner = LAF.Area.clear();
            entireBanner.add(labelAndTumblers, BorderLayout.WEST);
            entireBanner.add(D20LF.Pnl.labeled(labels, fields));
            entireBanner.add(LAF.Button.miniX(new AbstractAction() {
                {
                    putValue(SHORT_DESCRIPTION, "Delete this banner");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (D20LF.Dlg.showConfirmation(SwingUtilities.windowForComponent(BannersArea.this), "Delete this banner?")) {
                        // Finds this row by identity in _items, and that index is the banner's
                        // position in _banners because both lists are built together.
                        int index = BannersArea.this._items.indexOf(BannerItem.this);
                        BannersArea.this._banners.remove(index);
                        rebuild();
                    }
                }
            }), BorderLayout.EAST);

            this.setLayout(new BorderLayout());
            this.add(entireBanner);
            this.setBorder(D20LF.Brdr.padded(3));
        }

        private JComponent buildMoveButtons() {
            AbstractAction upAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = BannersArea.this._items.indexOf(BannerItem.this);
                    // The first row cannot move up. For example, moving index 2 up removes that
                    // banner and reinserts it at index 1.
                    if (index > 0) {
                        BannerModel current = BannersArea.this._banners.remove(index);
                        BannersArea.this._banners.add(index - 1, current);
                        rebuild();
                    }
                }
            };
            AbstractAction downAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = BannersArea.this._items.indexOf(BannerItem.this);
                    // The last row cannot move down; otherwise the banner is swapped with the next
                    // one in the same way.
                    if (index < BannersArea.this._items.size() - 1) {
                        BannerModel current = BannersArea.this._banners.remove(index);
                        BannersArea.this._banners.add(index + 1, current);
                        rebuild();
                    }
                }
            };

            JComponent tumblers = LAF.Area.clear();
            tumblers.add(D20Tumbler.buildUpButton(upAction), BorderLayout.NORTH);
            tumblers.add(D20Tumbler.buildDownButton(downAction), BorderLayout.SOUTH);

            return LAF.Area.Floating.vertical(tumblers);
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            if (this._striped) {
                // Tint the background infinitesimally.
                // Note that the tint needs to be applied BEFORE blitting the
                // children.
                g.setColor(new Color(0, 0, 0, 20));

                Dimension size = this.getSize();
                g.fillRect(0, 0, size.width, size.height);
            }
        }

        /**
         * Each value goes through UpdateMarketplaceArea.acquire with its field label. A
         * UserVisibleException from acquire propagates out of commit.
         */
        BannerModel produce() throws UserVisibleException {
            final String imageUrl = UpdateMarketplaceArea.acquire(this._imageField, "Image URL");
            final String targetUrl = UpdateMarketplaceArea.acquire(this._targetField, "Target URL");

            return new BannerModel(imageUrl, targetUrl);
        }
    }

    private final class AddBannerAction extends AbstractAction {
        AddBannerAction() {
            super("Add Banner");
        }

        @Override
        public void actionPerformed(ActionEvent a) {
            // Appends an empty banner at the end; rebuild gives it the next number.
            BannersArea.this._banners.add(new BannerModel());
            rebuild();
        }
    }
}

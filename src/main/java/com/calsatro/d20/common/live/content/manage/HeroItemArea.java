/*
 * A Swing form for four text values of a hero item: image URL, target URL, title and summary.
 * `reflect` copies a model's values into the fields. `commit` reads all four through
 * `UpdateMarketplaceArea.acquire` before setting any of them on the model, so an exception from
 * any read leaves the model unchanged. `isEmpty` and `clear` work on the same four text components
 * and touch only the form, never the model.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

final class HeroItemArea extends JComponent {

    /**
     * The two URL labels are package-private and double as field names in the messages from
     * `acquire`.
     */
    static final String IMAGE_URL = "Image URL";

    static final String TARGET_URL = "Target URL";

    private static final String TITLE = "Title";

    private static final String SUMMARY = "Summary";

    private final JComponent _imageUrlArea;

    private final JTextField _imageUrlField, _targetUrlField, _titleField;

    private final JTextArea _summaryArea;

    HeroItemArea() {
        final int cols = 14;
        _imageUrlField = D20LF.T.field("", cols);
        D20LF.Spcl.combo(new String[]{"URL", "File"});
        // The image URL field sits in the centre of its own container, and that container, not the
        // bare field, goes into the labeled panel.
        _imageUrlArea = LAF.Area.clear(2, 0);
        _imageUrlArea.add(_imageUrlField, "Center");
        _targetUrlField = D20LF.T.field("", cols);
        _titleField = D20LF.T.field("", cols);
        _summaryArea = LAF.Text.area();
        _summaryArea.setBorder(D20LF.Brdr.outline());

        // The two arrays are parallel: label i is shown beside component i.
        final String[] labels = {IMAGE_URL, TARGET_URL, TITLE, SUMMARY};
        final JComponent[] areas = {_imageUrlArea, _targetUrlField, _titleField, _summaryArea};

        setLayout(new BorderLayout());
        add(D20LF.Pnl.labeled(labels, areas));
    }

    /**
     * Builds the empty form and then fills it from the given item.
     */
    HeroItemArea(HeroItemModel item) {
        this();

        reflect(item);
    }

    void reflect(HeroItemModel item) {
        _imageUrlField.setText(item.getImageUrl());
        _targetUrlField.setText(item.getTargetUrl());
        _titleField.setText(item.getTitle());
        _summaryArea.setText(item.getSummary());
    }

    void commit(HeroItemModel item) throws UserVisibleException {
        String imageUrl = UpdateMarketplaceArea.acquire(_imageUrlField, IMAGE_URL);
        String targetUrl = UpdateMarketplaceArea.acquire(_targetUrlField, TARGET_URL);
        // Title and summary pass `false` as a third argument to `acquire`, unlike the two URL
        // fields.
        String title = UpdateMarketplaceArea.acquire(_titleField, TITLE, false);
        String summary = UpdateMarketplaceArea.acquire(_summaryArea, SUMMARY, false);

        // only commit to model when all data is retrieved
        item.setImageUrl(imageUrl);
        item.setTargetURL(targetUrl);
        item.setTitle(title);
        item.setSummary(summary);
    }

    /**
     * Returns a new array on each call, always in the order image URL, target URL, title, summary.
     */
    private JTextComponent[] components() {
        return new JTextComponent[]{_imageUrlField, _targetUrlField, _titleField, _summaryArea};
    }

    /**
     * Whitespace-only text counts as empty, so this returns true only when all four components are
     * blank after trimming.
     */
    boolean isEmpty() {
        JTextComponent[] comps = components();
        for (JTextComponent matt : comps) {
            if (!matt.getText().trim().isEmpty())
                return false;
        }
        return true;
    }

    void clear() {
        JTextComponent[] comps = components();
        for (JTextComponent comp : comps) {
            comp.setText("");
        }
    }

}
